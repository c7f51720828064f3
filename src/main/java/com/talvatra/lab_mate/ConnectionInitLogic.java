/*
 * Base for connection-setup logic objects: it holds the connection-events listener given at
 * construction, and stopListening both clears the LabmatesHandler reconnection logic and drops
 * that listener.
 */
package com.talvatra.lab_mate;

abstract class ConnectionInitLogic extends MinimalLabmateLoggerEvents 
{
	private I_ConnectionEvents mListener;

	
		protected final void stopListening()
		{	
			LabmatesHandler.getInstance().setReconnectionLogic(null); //set in the LabmateHandler, reconnection logic is now not active anymore.
			mListener = null;
		}
		
		
		protected ConnectionInitLogic(I_ConnectionEvents listener)
		{
			mListener = listener;
		}
		
		protected I_ConnectionEvents getLoggerConnectionEventsListener()
		{
			return mListener;
		}
		
		protected void setEventsListener(I_ConnectionEvents listener)
		{
			mListener = listener;
		}
}
