/*
 * Looks up a temporary-database provider bean in the Spring application context. A null name or
 * "tempDb" prefers the bean named "inMemoryTempDb" and otherwise falls back to the optional field
 * injected under the qualifier "tempDbHandler". Any other name is fetched directly as a
 * DatabaseProvider bean of that name.
 */
package beldetia.jchem.simpledb;

import beldetia.jchem.simpledb.v2.DatabaseProvider;

import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;

public class DefaultTempDbProvider {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultTempDbProvider.class);

    private static final String DEFAULT_TEMP_DB = "tempDb";

    private static final String IN_MEMORY_TEMP_DB = "inMemoryTempDb";
    
    private static final String DEFAULT_TEMP_DB_HANDLER = "tempDbHandler";

    private final ApplicationContext appContext;

    /**
     * With required=false the context starts even when no such bean exists. The field then stays
     * null, and only the fallback branch of getTempDb fails, with a NullPointerException from
     * checkNotNull.
     */
    @Autowired(required = false)
    @Qualifier(DEFAULT_TEMP_DB_HANDLER)
    private DatabaseProvider defaultTempDbHandler;

    @Autowired
    public DefaultTempDbProvider(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public DatabaseProvider getDefaultTempDb() {
        return getTempDb(null);
    }

    public DatabaseProvider getTempDb(String tempDbName) {
        // fallback to config
        if (tempDbName == null || tempDbName.equals(DEFAULT_TEMP_DB)) {
            // The in-memory bean is checked by name on every call, so it takes precedence over the
            // injected handler whenever the context defines it.
            if (appContext.containsBean(IN_MEMORY_TEMP_DB)) {                
                return appContext.getBean(IN_MEMORY_TEMP_DB, DatabaseProvider.class);                
            }
            LOG.info("Cannot find in-memory temp db implementation on application context ({}), falling back to provided: {}", IN_MEMORY_TEMP_DB, DEFAULT_TEMP_DB_HANDLER);
            return Preconditions.checkNotNull(defaultTempDbHandler, "Default temp database handler (%s) not found on application context!", DEFAULT_TEMP_DB_HANDLER);
        }

        // fetch by name
        DatabaseProvider tempDbHandler = appContext.getBean(tempDbName, DatabaseProvider.class);
        Preconditions.checkNotNull(tempDbHandler, "Temp database handler (%s) not found on application context!", tempDbName);
        return tempDbHandler;
    }

}
