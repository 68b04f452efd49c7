/*
 * Runs a sequential import. Rows that a RowDataCalculator produces from the source are inserted
 * one by one through a single pooled UpdateHandler, with the property helper's hooks around each
 * insert. Each outcome is recorded in an ImportBatchStatus. When the batch fills, when a record
 * fails, and after the last row, the batch is committed or rolled back, then reported to the
 * monitor and cleared. The monitor must be set before run to receive these reports, since a no-op
 * one is used otherwise.
 */
package beldetia.jchem.importer;

import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.importer.rowdata.CalculatedRowData;
import beldetia.jchem.importer.rowdata.RowDataCalculator;
import beldetia.jchem.importer.source.ImportSource;
import beldetia.util.ConnectionHandler;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class imports a given {@link ImportSource} to the given {@link ConnectionHandler} 
 *
 */
public class Importer {
	private static final Logger LOG = LoggerFactory.getLogger(Importer.class);

	private final ConnectionHandler connHandler;
	
	private final ImportOptions options;
	private final ImportPropertyHelper propertyHelper;
	
	private final UpdateHandlerPool updateHandlerPool;
	private final RowDataCalculator rowDataProcesor;
			
	private ImportMonitor monitor = new NullImportMonitor();

	public Importer(ImportSource importSource, ConnectionHandler connHandler, String tableName,					 
			ImportOptions opts, ExecutorService executor, ImportPropertyHelper propertyHelper) throws SQLException  {
		Preconditions.checkArgument(importSource != null, "Import Source must be non null");
		Preconditions.checkArgument(connHandler != null, "ConnectionHandler must be non null");		
		Preconditions.checkArgument(opts != null, "ImportOptions must be non null");
		Preconditions.checkArgument(tableName != null && !"".equals(tableName), "Name of the table cannot null or empty string");		
		// With autocommit each insert is stored at once and a batch cannot be rolled back, so only
		// single-record batches are allowed.
		Preconditions.checkArgument(!connHandler.getConnection().getAutoCommit() || opts.getCommitInterval() == 1, "In case of autocommit commit interval must be 1");
		
		// A null helper is replaced by a no-op one, so later code never checks for null.
		this.propertyHelper = (propertyHelper == null) ? new NullImportPropertyHelper() : propertyHelper;
		this.connHandler = connHandler;		
		this.options = opts;
		
		this.updateHandlerPool = new UpdateHandlerPool(this.connHandler, tableName, this.propertyHelper, this.options);		
		this.rowDataProcesor = new RowDataCalculator(importSource,updateHandlerPool,executor);
	}
	
	/**
	 * Runs the import process
	 * @throws Exception
	 */
	public void run() throws Exception {
        Iterator<CalculatedRowData> rowDataIterator = rowDataProcesor.getRowDataIterator();
        monitor.beginTask("Sequential structure import");
        
        // Read once; the batch logic below assumes the mode does not change during the run.
        final boolean autoCommit = connHandler.getConnection().getAutoCommit();
        final ImportBatchStatus status = new ImportBatchStatus(options.getCommitInterval());
            	
        // One handler serves every row. The finally block returns it and closes the pool even when
        // the loop throws.
        final UpdateHandler insertHandler = updateHandlerPool.borrowObject();
        try {        
	    		
	    	//index passed only to the monitor in case of failure
	    	int importIndex = 0;	    		
	        // After cancellation, each further successful insert lowers this value, so the loop
	        // stops after five more.
	        int cancelThreshold = 5;
			while (rowDataIterator.hasNext()) {				
				try {
					CalculatedRowData calculatedRowData = rowDataIterator.next();
	                
					if (!calculatedRowData.isSuccessful()) {		                
						// A row whose calculation failed takes the same failure path as a failed
						// insert.
						throw calculatedRowData.getError();
					}
					
	                //Insert fragment        
	                insertHandler.setRowData(calculatedRowData.getRowData());
	                propertyHelper.preExecution(insertHandler, calculatedRowData.getRec());
	                
	                int id = insertHandler.execute(true);
	                propertyHelper.postExecution(insertHandler, calculatedRowData.getRec(), id);
	                
	                // Checked after the insert but before it is recorded. The rethrow below skips
	                // failure handling, so the open batch is neither committed nor reported.
	                if(Thread.currentThread().isInterrupted()) {
	                	throw new InterruptedException("Import process has been interrupted!");
	                }
	                	                
	                status.addId(id);   	                               	                
	                if(monitor.isCanceled()) cancelThreshold--;	                
	                if(cancelThreshold <= 0) break;	                    			
				} catch (InterruptedException interrupted) {
					throw interrupted;
				} catch (Exception e) {	
					// Once the task is cancelled, failures are dropped without being counted. The
					// continue also skips the batch-full check and the index increment.
					if(monitor.isCanceled()) continue;
					
                    // A failure closes the batch at once. Its failed count is nonzero, so
                    // finishTransaction rolls back when autocommit is off.
                    status.addFailed();
                    LOG.error("Exception is occured during the insertion of a record", e);
                    status.attachException(e);
	                finishTransaction(insertHandler, status,autoCommit);	            
                    reportProgressAndClear(importIndex, status,autoCommit);                    
				}
				
				if (status.isFull()) {					
	                finishTransaction(insertHandler, status,autoCommit);
                    reportProgressAndClear(importIndex, status,autoCommit);                    
				}	                	                	               		
				
				importIndex++;
			}
	        
	        if (!status.isEmpty()) {
	            finishTransaction(insertHandler, status,autoCommit);
	            reportProgressAndClear(importIndex, status,autoCommit);                    
	        }
        } finally {
        	updateHandlerPool.returnObject(insertHandler);
        	updateHandlerPool.close();
        }
        
        // Reached only when no exception leaves the loop.
        monitor.finishTask();
	}

	
	private void finishTransaction(UpdateHandler uh, ImportBatchStatus status, boolean autoCommit) throws SQLException {
		// Update logs are saved and committed only for a batch with no failures.
		if (status.getFailedCount() == 0) {
			uh.saveUpdateLogs();
			if(!autoCommit) connHandler.getConnection().commit();
		} else {
			// Under autocommit nothing is undone, so the batch's inserted rows stay.
			if(!autoCommit) connHandler.getConnection().rollback();
		}
	}

	/**
	 * currentIndex is the loop index of the batch's last record, so exception indexes count up by
	 * batch slot from the batch's first record.
	 */
	private void reportProgressAndClear(int currentIndex, ImportBatchStatus status, boolean autoCommit) {
		int index;
		if (status.getFailedCount() == 0) {			
			monitor.duplicatedIds(Ints.asList(status.getDuplicatedIds()));
			monitor.importedIds(Ints.asList(status.getImportedIds()));			
		} else {
			if (autoCommit) {
				// With currentIndex 7 and three filled slots, the first exception index is 7 - 3 +
				// 1 = 5.
				index = currentIndex - status.getIndex() + 1;
				monitor.duplicatedIds(Ints.asList(status.getDuplicatedIds()));
				monitor.importedIds(Ints.asList(status.getImportedIds()));
				monitor.incFailed(status.getFailedCount());				        
				// All commitInterval slots are walked. Empty slots still advance the index, so
				// each exception keeps its record's position.
				for (Exception e : status.getExceptions()) {
					if (e != null) {
						monitor.addException(index, e);
					}
					index++;
				}
			} else  {
				index = currentIndex - status.getIndex() + 1;
				// The rollback undid the whole batch, so every record counts as failed: two
				// imported and one failed give incFailed(3).
				monitor.incFailed(status.getSuccessfulCount() + status.getDuplicateCount() + status.getFailedCount());
				for (Exception e : status.getExceptions()) {
					if (e != null) {
						monitor.addException(index, e);
					}
					index++;
				}
			}
		}
		// Emptied so the next batch reuses the same arrays.
		status.clear();
	}
	
	/**
	 * Sets the progress monitor for the importer. Each time a batch of
	 * records is finished, the monitor will be notified.
	 * @param monitor
	 */
	public void setProgressMonitor(ImportMonitor monitor) {
		this.monitor = monitor;
	}	
	
}
