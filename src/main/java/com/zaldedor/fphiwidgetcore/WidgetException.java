package com.zaldedor.fphiwidgetcore;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class for application exceptions in the FPhiWidget.
 */
public class WidgetException extends RuntimeException implements Parcelable {

	/* serialVersionUID */
	private static final long serialVersionUID = 1L;
	
	/** Stores the type of the exception thrown. */
	private WidgetExceptionType _exceptionType;
	
	/** Stores the type message of the exception. */
	private String _message;
	
	/**
	 * Reads the message and then the numeric type, matching writeToParcel. The cause and stack
	 * trace are not carried across.
	 */
	public static final Parcelable.Creator<WidgetException> CREATOR = new Parcelable.Creator<WidgetException>() {
		@Override
		public WidgetException[] newArray(int size) {
			return new WidgetException[size];
		}
	
		@Override
		public WidgetException createFromParcel(Parcel source) {
				String message = source.readString();
				WidgetExceptionType exceptionType = WidgetExceptionType.getEnum(source.readInt());

				// A code with no matching type becomes Unknown, and a missing message gets a
				// placeholder, so the rebuilt exception always has both.
				exceptionType = exceptionType!=null ? exceptionType : WidgetExceptionType.Unknown;
				message = message!=null ? message : "<Exception message was null>";

				return new WidgetException(exceptionType,message);
		}
	};
	
	/**
	 * Initializes a new instance of the WidgetException without type or message.
	 */
	public WidgetException(){
	}
		
	/**
	 * Initializes a new instance of the WidgetException type of the message.
	 * 
	 * @param message Message with the exception.
	 * @param innerException Store the inner exception captured.
	 */
	public WidgetException(String message, Throwable innerException) {
        super(message, innerException);
        _message = message;
        _exceptionType = WidgetExceptionType.Unknown;
    }
	
	/**
	 * Initializes a new instance of the WidgetException type of the message.
	 * 
	 * @param exceptionType Stores the type of the exception thrown.
	 */
	public WidgetException(WidgetExceptionType exceptionType) {
		super("");
        _exceptionType = exceptionType;
        _message = "";
    }
	
	/**
	 * Initializes a new instance of the WidgetException type of the message.
	 * 
	 * @param exceptionType Stores the type of the exception thrown.
	 * @param message Message with the exception.
	 */
	public WidgetException(WidgetExceptionType exceptionType, String message) {
        super(message);
        _exceptionType = exceptionType;
        _message = message;
    }
	
	/**
	 * Gets the type of the exception captured.
	 * @return Returns the exception type of the library.
	 */
	public WidgetExceptionType getExceptionType()
    {
        return _exceptionType;
    }
	
	// Implements Parcelable methods
	public int describeContents() {
		return 0;
	}
	
	/**
	 * The type must be set before parcelling. After the no-argument constructor it is null, and
	 * getValue throws NullPointerException.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(_message);
		out.writeInt(WidgetExceptionType.getValue(_exceptionType));
		
	}
	
}
