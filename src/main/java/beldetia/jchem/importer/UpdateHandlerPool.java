/*
 * Keeps a bounded pool of UpdateHandler objects, each built for the same connection, table, extra
 * columns and import options. The pool creates handlers on demand through a factory and closes
 * them when they are destroyed. When every handler is out, borrowers wait. Callers borrow a
 * handler, return it when done, and close the pool at the end.
 */
package beldetia.jchem.importer;

import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.sql.SQLException;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class pools the {@link UpdateHandler} objects.
 *
 */
public class UpdateHandlerPool {
	
	private static final Logger LOG = LoggerFactory.getLogger(UpdateHandlerPool.class);
	
	private static final int DEFAULT_MAX_POOL_SIZE = 30;
	
	private final ConnectionHandler connHandler;
	private final String tableName;
    private final ImportPropertyHelper propertyHelper;
    private final ImportOptions options;

	private final ObjectPool<UpdateHandler> updateHandlerPool;
	
	public UpdateHandlerPool(ConnectionHandler connHandler, String tableName, ImportPropertyHelper 
			propertyHelper, ImportOptions options) {
		this(connHandler, tableName, propertyHelper, options,DEFAULT_MAX_POOL_SIZE);				
	}
	
	public UpdateHandlerPool(ConnectionHandler connHandler, String tableName,
			ImportPropertyHelper propertyHelper, ImportOptions options,
			int maxPoolSize) {
		this.connHandler = connHandler;
		this.tableName = tableName;
		this.propertyHelper = propertyHelper;
		this.options = options;
	
		// A pool smaller than two handlers is rejected before any pool is built.
		Preconditions.checkArgument(maxPoolSize >= 2, "MaxPoolSize must be at least 2!");
		
		// The blocking policy with a negative wait makes borrowObject wait with no time limit for
		// a returned handler instead of failing.
		this.updateHandlerPool = new GenericObjectPool<>(new BasePoolableObjectFactory<UpdateHandler>() {
			@Override
			public UpdateHandler makeObject() throws Exception {
				return createNewUpdateHandler();				
			}
			
			@Override
			public void destroyObject(UpdateHandler updateHandler) throws Exception {
				 updateHandler.close();
			}			
			}, maxPoolSize, GenericObjectPool.WHEN_EXHAUSTED_BLOCK, -1);		
		
	}

	/**
	 * Synchronized so handlers are built one at a time even when several borrowers ask at once.
	 */
	private synchronized UpdateHandler createNewUpdateHandler() throws SQLException {
		Stopwatch timer = Stopwatch.createStarted();
		UpdateHandler uh = new UpdateHandler(connHandler, 1, tableName, propertyHelper.getAdditionalColumnsString());						   		
		uh.setDuplicateFiltering(0);
		uh.setEmptyStructuresAllowed(options.isEmptyStructuresAllowed());
		
		uh.setSetChiralFlag(options.isSetChiralFlag());
		
		// The imported id is stored only when the options ask for it, under the name they give.
		if (options.isStoreImportedId()) uh.setROWID(options.getImportedIdName());		
		
		LOG.debug("UpdateHandler creation: {}", timer);
		return uh;
	}	
	

	public UpdateHandler borrowObject() throws Exception {
		return updateHandlerPool.borrowObject();
	}
	
	public void returnObject(UpdateHandler uh) throws Exception {
		updateHandlerPool.returnObject(uh);	
	}
	
	/**
	 * Closing the pool destroys idle handlers through destroyObject, so handlers should be
	 * returned first.
	 */
	public void close() throws Exception {
		updateHandlerPool.close();
	}

}
