/*
 * Uses the backend as its users do: opens (and, the first time, creates) a database in the folder
 * given as the argument, writes a note of this run, with statements and a value, and prints every
 * note that this and earlier runs wrote, then closes the session and shuts the database down.
 * Each note is a resource that the root library consists of (and so part of it); its value is
 * its text.
 */
package org.daldaren.db.example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collection;
import java.util.Properties;

import org.daldaren.db.Driver;
import org.daldaren.db.Resource;
import org.daldaren.db.Session;
import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.procore.ProCoreDriver;
import org.daldaren.db.request.Read;
import org.daldaren.db.service.LifecycleSupport;
import org.daldaren.layer0.Layer0;

public final class NotesExample {

    public static void main(String[] args) throws DatabaseException {
        Path folder = Paths.get(args.length > 0 ? args[0] : "notes-db");
        Driver driver = new ProCoreDriver();
        Driver.Management management = driver.getManagement(folder, new Properties());
        if (!management.exist()) {
            management.create();
            System.out.println("Created a database in " + folder.toAbsolutePath());
        }
        Session session = driver.getSession(folder, new Properties());
        try {
            Layer0 L0 = session.getService(Layer0.class);
            session.syncRequest((WriteRequest) g -> {
                Collection<Resource> earlier = g.getObjects(L0.RootLibrary, L0.ConsistsOf);
                Resource note = g.newResource();
                g.claimValue(note, ("note " + (earlier.size() + 1) + ", written " + Instant.now()).getBytes(StandardCharsets.UTF_8));
                g.claim(L0.RootLibrary, L0.ConsistsOf, L0.PartOf, note);
            });
            String notes = session.syncRequest((Read<String>) g -> {
                StringBuilder text = new StringBuilder();
                for (Resource note : g.getObjects(L0.RootLibrary, L0.ConsistsOf))
                    text.append("  ").append(new String(g.getValue(note), StandardCharsets.UTF_8))
                        .append(" (part of the root library: ").append(g.getObjects(note, L0.PartOf).contains(L0.RootLibrary)).append(")\n");
                return text.toString();
            });
            System.out.print("The notes in the database:\n" + notes);
        } finally {
            session.getService(LifecycleSupport.class).close();
            management.shutdown();
        }
    }

}
