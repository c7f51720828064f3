/*
 * Builds Handlers that hold their receiver only through a weak reference, so a queued message does
 * not keep it reachable. Messages are dropped once the receiver is collected or while blocking is
 * switched on.
 */
package com.talvatra.lab_mate;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class StaticHandlerFactory {

	static interface IStaticHandler {
		public void handleMessage(Message msg);
	}

	static class StaticHandler extends Handler {
		WeakReference<IStaticHandler> weakRef;
		/**
		 * Defaults to false, so messages pass until setBlockAllMsgs(true) is called.
		 */
		private boolean b_BlockAllMsgs;

		private StaticHandler(IStaticHandler staticHandler) {
			weakRef = new WeakReference<IStaticHandler>(staticHandler);
		}

		@Override
		public void handleMessage(Message msg) {
			IStaticHandler target = weakRef.get();
			if (target == null || b_BlockAllMsgs) {
				return;
			}

			target.handleMessage(msg);
		}

		public void setBlockAllMsgs(boolean b_BlockAllMsgs) {
			this.b_BlockAllMsgs = b_BlockAllMsgs;
		}
	}

	static StaticHandler create(IStaticHandler staticHandler) {
		return new StaticHandler(staticHandler);
	}
	
}
