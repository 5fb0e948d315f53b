package com.pritavex.sdk.framework;

class CellInfo2 {

   /**
    * Identity fields start as the error code and the radio fields as the unavailable code.
    */
   private int mcc = TUException.getErrorCode();
   private int mnc = TUException.getErrorCode();
   private int cid = TUException.getErrorCode();
   private int lac = TUException.getErrorCode();
   private int pci = TUException.getUnavailableCode();
   private int rfcn = TUException.getUnavailableCode();
   private int bsic = TUException.getUnavailableCode();
   private int techClass = 0;

   /**
    * All seven fields are error codes here. The (mcc, mnc) constructor leaves pci, rfcn and bsic
    * as unavailable instead.
    */
   protected CellInfo2() {
      pci = TUException.getErrorCode();
      rfcn = TUException.getErrorCode();
      bsic = TUException.getErrorCode();
   }

   protected CellInfo2(int mcc, int mnc) {
      setMcc(mcc);
      setMnc(mnc);
   }

   protected int getMcc() {
      return mcc;
   }

   /**
    * Every int setter except setTechClass passes its value through validateCellValue.
    */
   protected void setMcc(int MCC) {
      this.mcc = ErrorUtils.validateCellValue(MCC);
   }

   protected int getMnc() {
      return mnc;
   }

   protected void setMnc(int MNC) {
      this.mnc = ErrorUtils.validateCellValue(MNC);
   }

   protected int getCid() {
      return cid;
   }

   protected void setCid(int CID) {
      this.cid = ErrorUtils.validateCellValue(CID);
   }

   protected int getLac() {
      return lac;
   }

   public void setLac(int LAC) {
      this.lac = ErrorUtils.validateCellValue(LAC);
   }

   public int getPci() {
      return pci;
   }

   protected void setPci(int PCI) {
      this.pci = ErrorUtils.validateCellValue(PCI);
   }

   protected int getRfcn() {
      return rfcn;
   }

   protected void setRfcn(int RFCN) {
      this.rfcn = ErrorUtils.validateCellValue(RFCN);
   }

   protected int getBsic() {
      return bsic;
   }

   protected void setBsic(int BSIC) {
      this.bsic = ErrorUtils.validateCellValue(BSIC);
   }

   protected int getTechClass() {
      return techClass;
   }

   /**
    * Stored as given, with no validation. The default is 0.
    */
   protected void setTechClass(int TECHCLASS) {
      this.techClass = TECHCLASS;
   }
}
