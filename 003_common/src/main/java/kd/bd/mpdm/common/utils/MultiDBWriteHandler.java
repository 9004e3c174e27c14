/*
 * Runs a caller-supplied write callback in a new transaction obtained from TX.requiresNew and
 * returns the callback's result.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class MultiDBWriteHandler {
	public interface TxHandler {
		Object updateDb();
	}
	/**
	 * 多库事务执行
	 * @param txHandler
	 * @return
	 */
	public static Object execute(TxHandler txHandler) { 
		try (TXHandle tx = TX.requiresNew()) {  
			try {
				return txHandler.updateDb();
			} catch (Throwable e) {
				// Any throwable marks the transaction for rollback before being rethrown; the
				// handle is closed on both paths.
				tx.markRollback();
				throw e;
			}
		}
	}
}
