package com.pritavex.sdk.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed-size ring buffer of log messages.
 */
class LogBuffer {
    
    /**
     * Eleven slots, 0 to maxIndex. The read pointer trails the write pointer so that a drain
     * returns at most the 10 most recent messages.
     */
    private final int			capacity = 11;
    private final int			maxIndex = 10;
    private String []	entries;
    private int					writeIndex	= 0;
	private int					lastIndex	= 0;
    private int					readIndex	= 0;
    private boolean				wrapped		= false;
    
    private boolean				empty		= true;
    
    private static final String	className	= LogBuffer.class.getSimpleName();
    
    protected LogBuffer() {
        writeIndex	= 0;
        readIndex	= 0;
        lastIndex = 0;
        entries = new String[ capacity ];
    }
    
    protected void add( String logMsg){
        entries[ writeIndex] = logMsg;
        empty = false;
        advance();
    }
    
    private void advance(){
    	
        
    	//Store last index.
        lastIndex	= writeIndex;
        
        //First advance the read pointer
        if( wrapped){
            wrapped = false;    //Reset the wrap flag.
            // Right after a wrap, the read pointer steps one slot, keeping 10 entries from read to
            // last.
            readIndex++;        //Reaching the capacity is handled below.
        }//Will only execute if we didn't just wrap.
        else if( readIndex <= lastIndex) {
            
            //Move ahead until there's only maxIndex between them.
            readIndex = ( ( lastIndex+1 - maxIndex < 0 ) ?
            			   readIndex : lastIndex + 1 - maxIndex );
        }
        else{ 
            // Once the write pointer has wrapped, read sits two slots ahead of last, e.g. last 1
            // gives 3. Last 9 gives 11, which becomes 0 below.
            readIndex = lastIndex + 1 + capacity - maxIndex;
        } 
        
        if( readIndex == capacity){
            readIndex = 0;
        }
        
        //Advance the write pointer.
        if( writeIndex == maxIndex){
            writeIndex	= 0;
            wrapped		= true;
        }else{
            writeIndex++;
        }
    }

    protected void reset(){
        writeIndex	= 0;
        lastIndex	= 0;
        readIndex	= 0;
        wrapped		= false;
        empty		= true;
    }

    protected boolean isEmpty(){
        return empty;
    }

    protected List<String> drainLogs ( ){

    	List<String> logsForExport	= new ArrayList< >();
    	
        if(isEmpty()){
            //Return empty list.
            return logsForExport;
        }
        
        // Read before last is one straight run. Read after last spans the end of the array. They
        // are equal only when both are 0 after a single message.
        if( readIndex < lastIndex){
            
            //Can use a straight loop
            for( int i = readIndex; i < lastIndex + 1; i++){
                logsForExport.add( entries[ i]);
            }
        }
        else if( readIndex > lastIndex){
            //Have to do this in two parts.
            
            //First step is from 'read position' to the end. 
            for( int i = readIndex; i < capacity; i++){
                logsForExport.add( entries[ i]);
            }
            //Second part is from 0 to the 'last position'.
            for( int i = 0; i < lastIndex + 1; i++){
                logsForExport.add( entries[ i]);
            }
        }
        else if ( readIndex == 0 && lastIndex == 0){
            //Return log String[0] though it may be null.
            logsForExport.add( entries[0]);
        }
        
        // Draining marks the buffer empty. The array is not cleared, so old strings stay until
        // they are overwritten.
        reset();
        return logsForExport;
    }
}
