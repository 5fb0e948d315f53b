/*
 * Holds one cell's identifiers as ints that start at TUException error codes until a setter
 * replaces them. The starting values depend on which constructor ran, and techClass is kept apart
 * from the other identifiers.
 */
package com.pritavex.sdk.framework;

class CellInfo2 {

   private int mcc = TUException.getDefaultErrorCode();
   private int mnc = TUException.getDefaultErrorCode();
   private int cid = TUException.getDefaultErrorCode();
   private int lac = TUException.getDefaultErrorCode();
   /**
    * These three start at the half error code, but only the two-argument constructor keeps that
    * value.
    */
   private int pci = TUException.getHalfErrorCode();
   private int rfcn = TUException.getHalfErrorCode();
   private int bsic = TUException.getHalfErrorCode();
   /**
    * techClass starts at 0 and is the only field whose setter stores its argument unchanged.
    */
   private int techClass = 0;

   /**
    * Field initializers run before this body, so every identifier except techClass ends at the
    * default error code.
    */
   protected CellInfo2() {
      pci = TUException.getDefaultErrorCode();
      rfcn = TUException.getDefaultErrorCode();
      bsic = TUException.getDefaultErrorCode();
   }

   /**
    * cid and lac stay at the default error code, and pci, rfcn and bsic stay at the half error
    * code, until their setters run.
    */
   protected CellInfo2(int mcc, int mnc) {
      setMcc(mcc);
      setMnc(mnc);
   }

   protected int getMcc() {
      return mcc;
   }

   /**
    * Every int setter except setTechClass passes its value through AppInfo2.filterInvalidValue.
    */
   protected void setMcc(int MCC) {
      this.mcc = AppInfo2.filterInvalidValue(MCC);
   }

   protected int getMnc() {
      return mnc;
   }

   protected void setMnc(int MNC) {
      this.mnc = AppInfo2.filterInvalidValue(MNC);
   }

   protected int getCid() {
      return cid;
   }

   protected void setCid(int CID) {
      this.cid = AppInfo2.filterInvalidValue(CID);
   }

   protected int getLac() {
      return lac;
   }

   public void setLac(int LAC) {
      this.lac = AppInfo2.filterInvalidValue(LAC);
   }

   public int getPci() {
      return pci;
   }

   protected void setPci(int PCI) {
      this.pci = AppInfo2.filterInvalidValue(PCI);
   }

   protected int getRfcn() {
      return rfcn;
   }

   protected void setRfcn(int RFCN) {
      this.rfcn = AppInfo2.filterInvalidValue(RFCN);
   }

   protected int getBsic() {
      return bsic;
   }

   protected void setBsic(int BSIC) {
      this.bsic = AppInfo2.filterInvalidValue(BSIC);
   }

   protected int getTechClass() {
      return techClass;
   }

   protected void setTechClass(int TECHCLASS) {
      this.techClass = TECHCLASS;
   }
}
