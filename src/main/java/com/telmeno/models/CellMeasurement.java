/*
 * Holds one cell reading copied from an Android CellInfo, with the fields the serialiser needs.
 * The CellInfo constructor branches on the concrete WCDMA, LTE or GSM subclass and reads identity
 * and signal values gated on the device API level, so older devices leave several fields at zero.
 * Unlike the no-argument constructor, it does not preset the strings to "". Operator therefore
 * stays null below API 28, and both strings stay null for any other cell type.
 */
package com.telmeno.models;

import android.os.Build;

public class CellMeasurement {
    /**
     * These labels become the network type channel of the serialised record.
     */
    public static String TYPE_LTE = "LTE", TYPE_WCDMA = "WCDMA", TYPE_GSM = "GSM";

    public long timestampMillis;
    public boolean registered;
    public String operator;
    public int signalDbm;
    public int cellId;
    public int uarfcn;
    public String networkType;
    /**
     * For LTE this holds the physical cell ID, cellId holds the CI and uarfcn holds the EARFCN.
     */
    public int psc;

    public CellMeasurement(){
        timestampMillis = 0;
        operator = "";
        signalDbm = 0;
        networkType = "";
        registered = false;
        uarfcn = 0;
        cellId = 0;
        psc = 0;
    }

    public CellMeasurement(android.telephony.CellInfo cellInfo){

        // Uses wall-clock time at the moment of the copy, not the CellInfo's own timestamp.
        timestampMillis = System.currentTimeMillis();
        registered = cellInfo.isRegistered();

        if(cellInfo instanceof android.telephony.CellInfoWcdma){
            android.telephony.CellInfoWcdma cellInfoWcdma = (android.telephony.CellInfoWcdma) cellInfo;
            networkType = TYPE_WCDMA;

            // Below API 18 only the timestamp, the registered flag and the network type are
            // filled.
            if(Build.VERSION.SDK_INT >= 18){
                if (Build.VERSION.SDK_INT >= 28)
                    operator =cellInfoWcdma.getCellIdentity().getMobileNetworkOperator();
                cellId = cellInfoWcdma.getCellIdentity().getCid();
                // The UARFCN needs API 24; otherwise it stays 0.
                if (Build.VERSION.SDK_INT >= 24)
                    uarfcn =cellInfoWcdma.getCellIdentity().getUarfcn();
                psc =  cellInfoWcdma.getCellIdentity().getPsc();
                signalDbm = cellInfoWcdma.getCellSignalStrength().getDbm();
            }
        }

        else if(cellInfo instanceof android.telephony.CellInfoLte){
            android.telephony.CellInfoLte cellInfoLte = (android.telephony.CellInfoLte) cellInfo;
            networkType = TYPE_LTE;

            if(Build.VERSION.SDK_INT >= 18){
                if (Build.VERSION.SDK_INT >= 28)
                    operator = cellInfoLte.getCellIdentity().getMobileNetworkOperator();
                cellId = cellInfoLte.getCellIdentity().getCi();
                if (Build.VERSION.SDK_INT >= 24)
                    uarfcn =cellInfoLte.getCellIdentity().getEarfcn();
                psc =  cellInfoLte.getCellIdentity().getPci();
                signalDbm = cellInfoLte.getCellSignalStrength().getDbm();
            }
        }

        else if(cellInfo instanceof android.telephony.CellInfoGsm){
            android.telephony.CellInfoGsm cellInfoGsm = (android.telephony.CellInfoGsm) cellInfo;
            networkType = TYPE_GSM;

            // GSM readings never set uarfcn, so it serialises as 0.
            if(Build.VERSION.SDK_INT >= 18){
                if (Build.VERSION.SDK_INT >= 28)
                    operator = cellInfoGsm.getCellIdentity().getMobileNetworkOperator();
                cellId = cellInfoGsm.getCellIdentity().getCid();
                psc =  cellInfoGsm.getCellIdentity().getPsc();
                signalDbm = cellInfoGsm.getCellSignalStrength().getDbm();
            }
        }
    }
}
