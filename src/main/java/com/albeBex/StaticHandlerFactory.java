package com.albeBex;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/** a weak reference handler implementation */
public class StaticHandlerFactory {
    /**
     * Handler implementation
     */
    public static class StaticHandler extends Handler {
    	public void setBlockAllMsgs(boolean b_blockAllMsgs) {
			this.b_BlockAllMsgs = b_blockAllMsgs;
		}		
		/**
		 * A weak reference, so a queued message does not keep the target alive.
		 */
		WeakReference<IStaticHandler> weakRef;
    	private boolean b_BlockAllMsgs;

        private StaticHandler(IStaticHandler context) {
            // warning: Possible leak: refer to the object by weak reference
            weakRef = new WeakReference<IStaticHandler>(context);
        }

        @Override
        public void handleMessage(Message msg) {
			// Messages are dropped, not deferred, when the target is gone or blocking is on.
			IStaticHandler target = weakRef.get();
			if (target != null && !b_BlockAllMsgs) {
				// if the target does not exist anymore, do not call the method.
                target.handleMessage(msg);
            }
        }
    }

    /*
     * custom create Handler, with IStaticHandler parameter
     */
    public static StaticHandler create(IStaticHandler obj) {
        return new StaticHandler(obj);
    }

    /**
     * methods that must be implemented by the target class
     */
    public interface IStaticHandler {
        void handleMessage(Message msg);
    }
}
