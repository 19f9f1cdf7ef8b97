package com.norsarix.engine;

/**
 * Unit of work scheduled by AsyncOperationEngine; run executes on a worker thread, operate on the
 * main thread.
 */
public interface IAsyncOperation {

	/** process logic which requires data access.
	 * true for net, false for local, note this function should be idempotent
	 */
	boolean needAccessNet();

	/**
	 * @return priority of current queued operation, should be dynamic, enum priority
	 */
	OperationPriority getPriority();
	
	/** to check if two operations are same, thus considered integrate-able
	 * @return 0 means the same
	 */
	int isSame(IAsyncOperation another);
	
	/** run in thread
	 */
	void run();	
	/** called on the main thread after run has executed
	 */
	void operate();	
	/**process last error
	 */	
	void OnErrHandling();	
	
	/** status 
	 * @return string
	 */	
	String status();
	
	/**process progress
	 * @return progress
	 */	
	int getProgress();
	
	/** process last errstring
	 * @return string
	 */	
	String lastErr();

    public void reset();	
	
	/** priority class, this is just for resource allocation 
	 *  and execution precedence control
	 */
	enum OperationPriority{
		/**
		 * Only declaration order affects scheduling; the numeric values are not read by the
		 * engine.
		 */
		BACKGROUND(0x000000),
		USER(0x00000010),				
		EMERGENCY(0x00000080);	
		
		private int priority;
		OperationPriority(int i){
			this.priority = i;
		}
		public int getPriority(){
			return priority;
		}
	}

}
