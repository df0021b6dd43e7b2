package com.valmevia.synchro;

/**
 * Inteface use for the sync process
 *
 */
public interface SynchroInterface
{
	/**
	 * Error enumeration for the syncro.
	 *
	 */
	public static enum SynchroErrorType
	{
		/** There's not error **/
		NO_ERROR,

		/** Error processing the first synchronization **/
		ERROR_SYNCHRONIZING_FIRST_TIME,

		/** Error writting response from server **/
		ERROR_WRITTING_RESPONSE,

		/** The response from server has not status success on the first synchronization **/
		ERROR_RESPONSE_FIRST_SYNCHRONIZING_NOT_SUCCESS,

		/** Error writting on inner DDBB **/
		ERROR_WRITTING_ON_INNER_DDBB,

		/** Error synchronizing up traces **/
		ERROR_SYNCHRONIZING_UP,

		/** The response from server from sync/down is empty **/
		ERROR_SYNCDOWN_EMPTY,

		/** The response from server login is empty **/
		ERROR_NO_LOGGED
	}

	/**
	 * It is called when the SYNC DOWN has finished
	 **/
	public void syncDownFinished();
	
	/**
	 * It is called when the SYNC UP has finished
	 **/
	public void syncUpFinished();

	/**
	 * It is called when an error has occurred
	 * @param errorType  the type of error
	 **/
	public void errorWhileSyncro(SynchroInterface.SynchroErrorType errorType);

	/**
	 * Method to represent a progreess with the current percentage.
	 * @param percent  the percent
	 **/
	public void syncPublishProgress(int percent);
}
