package com.norsarix.engine;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class PriorityLock extends ReentrantLock{


	private static final long serialVersionUID = 10001L;

    private AtomicInteger mPrioritizedCount = new AtomicInteger();
    private boolean mInUse = true;
    
	public PriorityLock() {
		// Fair ordering so threads acquire in arrival order among those not deferring.
		super(true);
	}

	public void normalHold(){
		if (!mInUse) return;
    	lock();
    	// A waiting priority holder forces normal holders to drop the lock and retry, so submit is
    	// served first.
    	if (mPrioritizedCount.get() > 0){
    		unlock();
    		normalHold();
    	}
    }
    
    public void release(){
    	// Holds are skipped after destroy, so only a lock this thread holds is unlocked.
    	if (isHeldByCurrentThread()) unlock();
    }
    
    public void priorityHold(){
    	// After destroy, holds become no-ops.
    	if (!mInUse) return;
    	mPrioritizedCount.incrementAndGet();
    	lock();
    	mPrioritizedCount.decrementAndGet();
    }
    
    public void destroy(){
    	mInUse = false;
    	// Only releases holds owned by the calling thread; other threads' holds are unaffected.
    	while(getHoldCount() > 0){
    		unlock();
    	}
    }
}
