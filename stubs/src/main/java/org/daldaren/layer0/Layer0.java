/*
 * Stand-in for Layer0, the base ontology of the database platform: the few base resources that
 * this backend uses. They are the first resources of the first cluster of a database: a session
 * that finds a database without clusters writes them there, and every session finds them there.
 * It also says which relations are structural (their inverses are stored even at installed
 * content) and which have their inverses at immutable objects held in the inverse overlay.
 */
package org.daldaren.layer0;

import java.util.Arrays;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.Session;
import org.daldaren.db.common.request.WriteRequest;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.impl.graph.ReadGraphImpl;
import org.daldaren.db.service.ClusteringSupport;
import org.daldaren.db.service.XSupport;

public class Layer0 {

    /** Relates a relation to its inverse. */
    public final Resource InverseOf;
    /** Relates a resource to the resources that own it. */
    public final Resource IsOwnedBy;
    /** Relates a part to its whole; its inverse is ConsistsOf. */
    public final Resource PartOf;
    public final Resource ConsistsOf;
    /** The root of the database's content. */
    public final Resource RootLibrary;
    /** Relates a resource to its type; its inverse is HasInstance. */
    public final Resource InstanceOf;
    public final Resource HasInstance;

    private Layer0(Resource[] r) {
        InverseOf = r[0];
        IsOwnedBy = r[1];
        PartOf = r[2];
        ConsistsOf = r[3];
        RootLibrary = r[4];
        InstanceOf = r[5];
        HasInstance = r[6];
    }

    /** The relations whose inverses are structural. */
    public Resource[] structural() {
        return new Resource[] { InverseOf, PartOf };
    }

    /**
     * The relations whose inverses at immutable objects go into the inverse overlay: a type that
     * is installed content still reads as having the instances a user makes.
     */
    public Resource[] overlaid() {
        return new Resource[] { InstanceOf };
    }

    /** The base resources of the database that the graph reads. */
    public static Layer0 getInstance(ReadGraph graph) {
        return ((ReadGraphImpl) graph).processor.session.getService(Layer0.class);
    }

    /** The base resources of the session's database, written there first when it has none. */
    public static Layer0 of(Session session) throws DatabaseException {
        XSupport x = session.getService(XSupport.class);
        if (x.listClusters().length == 0) {
            session.syncRequest((WriteRequest) g -> {
                Resource inverseOf = g.newResource(), isOwnedBy = g.newResource(), partOf = g.newResource(), consistsOf = g.newResource();
                g.newResource();
                Resource instanceOf = g.newResource(), hasInstance = g.newResource();
                g.claim(inverseOf, inverseOf, inverseOf);
                g.claim(partOf, inverseOf, inverseOf, consistsOf);
                g.claim(instanceOf, inverseOf, inverseOf, hasInstance);
            });
        }
        long first = Arrays.stream(x.listClusters()).mapToLong(uid -> uid.second).min().getAsLong();
        ClusteringSupport clustering = session.getService(ClusteringSupport.class);
        Resource[] r = new Resource[7];
        for (int i = 0; i < r.length; i++)
            r[i] = clustering.getResourceByIndexAndCluster(i + 1, first);
        return new Layer0(r);
    }

}
