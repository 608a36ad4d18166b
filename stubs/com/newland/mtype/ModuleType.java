// Stand-in for the Newland SDK's com.newland.mtype.ModuleType (the terminal's standard modules).
package com.newland.mtype;

public enum ModuleType {
    COMMON_CARDREADER, COMMON_ICCARDREADER, COMMON_INDICATOR_LIGHT, COMMON_PININPUT, COMMON_PRINTER,
    COMMON_RFCARDREADER, COMMON_BARCODESCANNER, COMMON_SECURITY, COMMON_STORAGE, COMMON_SWIPER, COMMON_SM,
    EXTERNAL_PININPUT
}
