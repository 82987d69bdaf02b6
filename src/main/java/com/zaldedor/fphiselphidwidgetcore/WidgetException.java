/*
 * Runtime exception carrying a WidgetExceptionType and a message that can travel through an
 * Android Parcel. writeToParcel writes the message and then the type's int value. CREATOR reads
 * them back in that same order and rebuilds the exception with the type-and-message constructor,
 * so the cause is not carried across.
 */
package com.zaldedor.fphiselphidwidgetcore;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Clase para definir las excepciones que se pueden producir
 *
 */
public class WidgetException extends RuntimeException implements Parcelable {

  private static final long serialVersionUID = 1L;

  private WidgetExceptionType _exceptionType;
  private String _message;

  /**
   *  Constructor
   *
   */
  public WidgetException() {
    // The no-argument form leaves type and message null; writeToParcel then writes Unknown in
    // place of the null type.
    super();
  }

  /**
   *  Constructor
   *
   */
  public WidgetException(String message, Throwable cause) {
    super(message,cause);
    this._message = message;
    this._exceptionType = WidgetExceptionType.Unknown;
  }

  public WidgetException(WidgetExceptionType type) {
    super("");
    this._exceptionType = type;
    this._message = "";
  }

  public WidgetException(WidgetExceptionType type, String message) {
    super(message);
    this._exceptionType = type;
    this._message = message;
  }

  /**
   * Damos acceso al tipo de excepción para ser tratada externamente
   *
   * @return       WidgetExceptionType
   *
   */
  public WidgetExceptionType getExceptionType() {
    return _exceptionType;
  }


  public static final Creator<WidgetException> CREATOR = new Creator<WidgetException>() {
    @Override
    public WidgetException createFromParcel(Parcel input) {

      String msg = input.readString();
      // Reads must follow writeToParcel's order: string first, then int. Example: a Timeout
      // exception is written as its message and 8 and comes back as Timeout. An int with no
      // matching constant, such as 99, makes getEnum return null, which becomes Unknown below.
      WidgetExceptionType type = WidgetExceptionType.getEnum(input.readInt());

      if(type == null)
        type = WidgetExceptionType.Unknown;

      if(msg == null)
        msg = "<Exception message was null>";

      return new WidgetException(type, msg);
    }

    @Override
    public WidgetException[] newArray(int size) {
      return new WidgetException[size];
    }
  };

  @Override
  public void writeToParcel(Parcel d, int flags) {
    d.writeString(_message);
    d.writeInt(WidgetExceptionType.getValue(_exceptionType != null ? _exceptionType : WidgetExceptionType.Unknown));
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
