/*
 * Runs IAsyncOperation objects on two lazily created thread pools: one for operations that say
 * they need the network, one for the rest. submit drops an operation if an equal one is queued or
 * running, and otherwise queues it. Each worker takes the queue head when enough workers are idle,
 * and otherwise the highest-priority item. It runs the item, then posts operate to the main thread
 * or calls OnErrHandling. shutdownEngines interrupts both pools and clears them, so later calls
 * build new ones.
 */
package com.norsarix.engine;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**Asynchronous operation engine, to manage access to/from net layer and local layer
 * concurrent operation, prioritized, balanced resource consuming and avoiding frequent
 * operation integration features
 */
public class AsyncOperationEngine {
	private static String TAG = "Speech:AsyncOperationEngine";
	
	/**
	 * Incremented by each constructor and used in thread names, so the first engine created names
	 * its workers name-1-0 to name-1-4; an engine rebuilt after shutdownEngines gets a higher
	 * number.
	 */
	private static int sEngineCount = 0;
	private static AsyncOperationEngine sNetOperationEngine = null;
	private static AsyncOperationEngine sLocalOperationEngine = null;
	protected static final int CORE_THREAD_COUNT = 5;
	
	/**
	 * Submitters take it with priorityHold, which bumps a pending count; normalHold in
	 * getPrioritizedWorkItem then releases and retries, so submit's queue checks go first.
	 */
	private PriorityLock mLock = new PriorityLock();
	/**
	 * Idle-worker count, used only to choose between FIFO and priority picking; a worker
	 * decrements it while running and restores it in a finally block.
	 */
	private AtomicInteger mAvailable = new AtomicInteger(CORE_THREAD_COUNT);
	protected ArrayList<Worker> mWorkers = new ArrayList<Worker>();
	/**
	 * Holds at most 100 waiting operations; a running operation is no longer here but in its
	 * worker's mAsyncOperation.
	 */
	private ArrayBlockingQueue<IAsyncOperation> mAsyncOperationQueue = new ArrayBlockingQueue<IAsyncOperation>(100);

	/** create a pool of given number of threads with name
	 * @param nThread
	 * @param name
	 */
	protected AsyncOperationEngine(int nThread, String name){
		sEngineCount ++;
		initThread(nThread, name);
	}
	
	/** create a pool of 5 threads with name
	 * @param name
	 */
	protected AsyncOperationEngine(String name){
		sEngineCount ++;
		initThread(CORE_THREAD_COUNT, name);
	}	
	
	/** schedule a operation
	 * @param operation
	 */
	public static void submitOperation(IAsyncOperation operation){
		if (operation.needAccessNet()){
			AsyncOperationEngine.getNetEngine().submit(operation);
		}else{
			AsyncOperationEngine.getLocalEngine().submit(operation);
		}
	}


	
	/**
	 * @return an engine for net
	 */
	protected static synchronized AsyncOperationEngine getNetEngine(){
		if (sNetOperationEngine == null)
			sNetOperationEngine = new AsyncOperationEngine("Async_Net_Operation_Engine");
		return sNetOperationEngine;
	}

	
	/**
	 * @return an engine for local
	 */
	protected static synchronized AsyncOperationEngine getLocalEngine(){
		if (sLocalOperationEngine == null)
			sLocalOperationEngine = new AsyncOperationEngine("Async_Local_Operation_Engine");
		return sLocalOperationEngine;
	}	

	/**
	 * shutdown two engines
	 */
	public static synchronized void shutdownEngines(){
		if (sNetOperationEngine != null){
			sNetOperationEngine.stop();
			sNetOperationEngine = null;
		}
		if (sLocalOperationEngine != null){
			sLocalOperationEngine.stop();
			sLocalOperationEngine = null;
		}
	}
	
	private void initThread(int nThread, String name){
		for (int i=0;i<nThread;i++){
			Worker worker = new Worker();
			worker.setName(name + "-" + sEngineCount + "-" + i);
			mWorkers.add(worker);
			worker.start();
		}
	}
	
	
	private class Worker extends Thread{

		/**
		 * Volatile so tryToIntegrate, running on a submitting thread, sees what this worker is
		 * running and can drop duplicates of it.
		 */
		private volatile IAsyncOperation mAsyncOperation = null;
		
		@Override
		public void run() {
			while(!Thread.currentThread().isInterrupted()){
				try {
					mAsyncOperation = null;
					mAsyncOperation = getPrioritizedWorkItem();
					// Null when the queue is empty or the chosen item was already gone; take then
					// blocks and returns the head, ignoring priority.
					if (mAsyncOperation == null)
						mAsyncOperation = mAsyncOperationQueue.take();
					mAvailable.decrementAndGet();
					try {
						work(mAsyncOperation);
						mAsyncOperation = null;
					} finally {
						mAvailable.incrementAndGet();
					}
				} catch (InterruptedException e) {
					break;
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}
		
	}
	

	private IAsyncOperation getPrioritizedWorkItem(){
		try{
			mLock.normalHold();
			if (mAsyncOperationQueue.isEmpty()){
				Log.d(TAG, "empty work item queue.");
				return null;
			}
			// Example: 3 queued with 5 idle takes the head in FIFO order; 8 queued with 2 idle
			// scans for the highest priority.
			if (mAsyncOperationQueue.size() <= mAvailable.get()){
				Log.d(TAG, "enough resource for " + mAsyncOperationQueue.size() + " work items, available:" + mAvailable.get());
				return mAsyncOperationQueue.remove();
			}else{
				IAsyncOperation[] array = mAsyncOperationQueue.toArray(new IAsyncOperation[0]);
				IAsyncOperation candidate = null;
				for (int i=0;i<array.length;i++){
					IAsyncOperation task = array[i];
					if (candidate == null){
						Log.d(TAG, "candidate initially picked: " + task);
						candidate = task;
					}else{
						IAsyncOperation.OperationPriority candidatePriority = candidate.getPriority();
						IAsyncOperation.OperationPriority taskPriority = task.getPriority();
						// Enum compareTo follows declaration order, BACKGROUND < USER < EMERGENCY;
						// the strict > keeps the earliest of equals, so USER, EMERGENCY, EMERGENCY
						// picks the second item.
						if (taskPriority.compareTo(candidatePriority) > 0){
							Log.d(TAG, "candidate changed, old: " + candidate + ", new: " + task);
							candidate = task;
						}
					}
				}
				Log.d(TAG, "candidate :" + candidate + " , picked in [" + Arrays.toString(array) + "]");
				// take in another worker does not use mLock, so the snapshot item may already be
				// gone; returning null sends the caller to take.
				if (!mAsyncOperationQueue.remove(candidate)){
					Log.d(TAG, "exception in removal: " + candidate);
					return null;
				}
				return candidate;
			}
		}finally{
			mLock.release();
		}
		
	}
	
	
	
	/** pass check to see if the operation should be integrated with existing operations
	 * @param operation
	 * @return true if so
	 */
	protected boolean tryToIntegrate(IAsyncOperation operation){
		try{	
			// Re-entered from submit, which already holds the lock; the reentrant lock counts
			// holds and each release drops one.
			mLock.priorityHold();
			IAsyncOperation[] operationsInQueue = mAsyncOperationQueue.toArray(new IAsyncOperation[0]);
			for (int i=0;i<operationsInQueue.length;i++){
				if (operation.isSame(operationsInQueue[i]) == 0){
					Log.d(TAG, "found same operation in queue:" + operationsInQueue[i] + ", against target:" + operation);
					return true;
				}
			}
			for (Worker worker : mWorkers){
				if (worker.mAsyncOperation != null){
					if (operation.isSame(worker.mAsyncOperation) == 0){
						Log.d(TAG, "found same operation running:" + worker.mAsyncOperation + ", against target:" + operation);
						return true;
					}
				}
			}
		} finally{
			mLock.release();
		}		
		return false;
	}
	
	/** add operation to queue, will be integrated if tryToIntegrate is true
	 * @param operation
	 * @return false if integrated
	 */
	protected boolean submit(IAsyncOperation operation){
		try{
			mLock.priorityHold();
			if (tryToIntegrate(operation)){
				Log.d(TAG, "isSame denying:" + operation);
				return false;
			}
			else{
				mAsyncOperationQueue.offer(operation);
				if (mAsyncOperationQueue.size() > 10){
					Log.d(TAG, "too many work items:" + Arrays.toString(mAsyncOperationQueue.toArray()));
				}
			}
		}finally{
			mLock.release();
		}
		return true;
	}
	
	
	protected void work(final IAsyncOperation operation) throws Exception{
		
		// Saved so the finally block restores the plain name, e.g. Async_Net_Operation_Engine-1-0
		// while idle.
		String name = Thread.currentThread().getName();
		try {
			// Thread name is suffixed with the operation class while it runs.
			Thread.currentThread().setName(name+"-"+operation.getClass().getSimpleName());
			operation.run();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Thread.currentThread().setName(name);
		}
		
		// Reached even when run threw, since that is caught above; any other status, including
		// null, goes to OnErrHandling on this worker thread.
		if("EXECUTED".equals(operation.status())) {
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG,"operation: " + operation);
					operation.operate();
				}
			});
		} else {
			operation.OnErrHandling();
		}
	}
	

	protected void stop(){
		for (Worker worker : mWorkers){
			worker.interrupt();
		}
		// After destroy, priorityHold and normalHold become no-ops, so submit and picking go on
		// without locking.
		mLock.destroy();
	}
}
