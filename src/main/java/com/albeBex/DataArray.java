/*
 * Holds a public float array with a separately stored count. The length getter reports zero while
 * the array is null.
 */
package com.albeBex;

public class DataArray {
    //Hold float array internally
    public float [] dataArray = null;
    private int dataCount;

    public int getDataArrayLength(){
        if (dataArray == null) return 0;
        return dataArray.length;
    }

    public int getLastRealDataCount (){
        return dataCount;
    }

    public void setDataCount(int newDataCount){
        int length = dataArray.length;
        dataCount = newDataCount;
    }



}
