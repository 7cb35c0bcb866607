package fi.torrarex.daldaren.procore.internal;

import java.nio.file.Path;
import java.util.Properties;

import org.daldaren.db.Driver;
import org.daldaren.db.Session;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.procore.ProCoreDriver;
import org.daldaren.db.service.LifecycleSupport;

/** Sessions for the tests, opened as a user opens them: through the driver, on a folder whose database is made when missing. */
public final class Sessions {

    public static SessionImplSocket open(Path folder) throws DatabaseException {
        Driver driver = new ProCoreDriver();
        Driver.Management management = driver.getManagement(folder, new Properties());
        if (!management.exist()) management.create();
        return (SessionImplSocket) driver.getSession(folder, new Properties());
    }

    public static void close(Session session) throws DatabaseException {
        session.getService(LifecycleSupport.class).close();
    }

}
