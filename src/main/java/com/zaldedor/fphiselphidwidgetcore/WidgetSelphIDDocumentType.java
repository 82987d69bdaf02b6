package com.zaldedor.fphiselphidwidgetcore;

/**
 * Enumerates the documents the widget can capture. Parcelled by ordinal, so the order is fixed.
 */
public enum WidgetSelphIDDocumentType {
    DTIDCard,
    DTPassport,
    DTDriversLicense,
    DTForeignCard,
    DTCreditCard,
    DTCustom
}
