/*
 * Defines the control operations a download configuration must supply, two error enumerations, and
 * a static translation between them. The translation is the only concrete logic: each ERROR_
 * constant of BookAditionalInfoError becomes the CancelationKind with the same name minus the
 * prefix, while NONE becomes UNKNOWN.
 */
package com.valmevia.download;

public abstract class DownloadConfig {
	
    public abstract void resume();
    public abstract void stopDownload();
    public abstract boolean autoDownload();
    public abstract boolean isDownloading();
    public abstract float getDownloadedPercentage();
    public abstract void restart();
    
    /**
     * Of these kinds, the static translation below can return only the six unauthorized, login,
     * undefined, connection and book-index kinds, plus UNKNOWN.
     */
    public enum CancelationKind {
    	TIMEOUT_ERROR,
    	TRANSACTION_ERROR,
    	INCORRECT_URL,
    	INCORRECT_CONTENT,
    	USER_CANCELLATION,
    	BAD_CHECKSUM,
    	BIGEST_FILE_ERROR,
    	RESTARTED_DOWNLOAD,
    	UNKNOWN, 
    	CONNECTION_LOST,
        UNAUTHORIZED_DOWNLOAD,
        UNAUTHORIZED_DOWNLOAD_EXCED_NUMBER_DEVICES,
        CAN_NOT_LOGIN,
        UNDEFINED,
        NO_CONNECTION,
        NO_BOOK_INDEX,
        NO_SPACE_ERROR
    }
    
    public enum BookAditionalInfoError{
    	ERROR_UNAUTHORIZED_DOWNLOAD,
    	ERROR_UNAUTHORIZED_DOWNLOAD_EXCED_NUMBER_DEVICES,
    	ERROR_CAN_NOT_LOGIN,
    	ERROR_UNDEFINED,
    	ERROR_NO_CONNECTION,
    	ERROR_NO_BOOK_INDEX,
    	NONE
    }
    
    /**
     * Starts from UNKNOWN and overwrites it in the matching case; for example, ERROR_NO_CONNECTION
     * yields NO_CONNECTION. A null argument throws NullPointerException at the switch, because
     * switching on an enum reads its ordinal.
     */
    public static CancelationKind AditionalInfoToCancellationKind(BookAditionalInfoError aditionalError){
    	
    	CancelationKind kind = CancelationKind.UNKNOWN;
    	
    	switch (aditionalError) {
			case ERROR_UNAUTHORIZED_DOWNLOAD:
				kind = CancelationKind.UNAUTHORIZED_DOWNLOAD;
				break;
				
			case ERROR_UNAUTHORIZED_DOWNLOAD_EXCED_NUMBER_DEVICES:
				kind = CancelationKind.UNAUTHORIZED_DOWNLOAD_EXCED_NUMBER_DEVICES;
				break;
			case ERROR_CAN_NOT_LOGIN:
				kind = CancelationKind.CAN_NOT_LOGIN;
				break;
			case ERROR_UNDEFINED:
				kind = CancelationKind.UNDEFINED;
				break;
			case ERROR_NO_CONNECTION:
				kind = CancelationKind.NO_CONNECTION;
				break;
			case ERROR_NO_BOOK_INDEX:
				kind = CancelationKind.NO_BOOK_INDEX;
				break;
				
			case NONE:				
				kind = CancelationKind.UNKNOWN;
				break;
			// Unreachable with the current seven constants; any constant added to
			// BookAditionalInfoError later would map to UNKNOWN here.
			default:
				kind = CancelationKind.UNKNOWN;
				break;
		}
    	
    	return kind;
    }
}
