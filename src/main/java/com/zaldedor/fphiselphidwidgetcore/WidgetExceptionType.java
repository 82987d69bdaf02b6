package com.zaldedor.fphiselphidwidgetcore;

/**
 * Listado de tipos de excepciones
 *
 * Values -
 *      None                            (0)
 *      Unknown                         (1)     Excepción no documentada
 *      ExtractionLicenseError          (2)     Error de licencia
 *      UnexpectedCaptureError          (3)     Captura de imagen/video inesperada
 *      ControlNotInitializedError      (4)     El control no pudo ser inicializado
 *      HardwareError                   (5)     Revisar si el hw esta soportado
 *      BadExtractorConfiguration       (6)     Hubo un problema con la configuracion
 *      StoppedManually                 (7)     Se llamo a Stop/Abort
 *      Timeout                         (8)     Timeout se excedio en el control
 *      CameraPermissionDenied          (9)     Camara de permisos denegada
 *      SettingsPermissionDenied        (10)    Grabar permisos de configuración denegada
 *      WriteStoragePermissionDenied    (11)    Grabar permisos de almacenamiento de escritura denegada
 *      BadConfiguration                (12)    Captura problema con la configuración
 *
 */
public enum WidgetExceptionType {
  /**
   * These integers are what WidgetException writes to a Parcel. Changing or reusing one alters how
   * already-written values are read.
   */
  None(0),
  Unknown(1),
  ExtractionLicenseError(2),
  UnexpectedCaptureError(3),
  ControlNotInitializedError(4),
  HardwareError(5),
  BadExtractorConfiguration(6),
  StoppedManually(7),
  Timeout(8),
  CameraPermissionDenied(9),
  SettingsPermissionDenied(10),
  WriteStoragePermissionDenied(11),
  BadConfiguration(12);

  private int _value;

  WidgetExceptionType(int value) {
    this._value = value;
  }

  public static int getValue(WidgetExceptionType exceptionType) {
    return exceptionType._value;
  }

  /**
   * Linear search. Returns null for a value with no constant, which createFromParcel maps to
   * Unknown.
   */
  public static WidgetExceptionType getEnum(int value) {

    WidgetExceptionType[] exceptionTypes = WidgetExceptionType.values();
    for (int i = 0; i< exceptionTypes.length; i++) {
      if (exceptionTypes[i]._value == value)
        return exceptionTypes[i];
    }
    return null;
  }
}
