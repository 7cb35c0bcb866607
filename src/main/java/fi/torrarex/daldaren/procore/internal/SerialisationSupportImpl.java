/*
 * Converts between the forms of a resource: the Resource object, its transient int id, its
 * random-access long id and its cluster-based ResourceUID. Most conversions go to the session's
 * resource serializer. getUID splits the resource key into its cluster's UID and the index within
 * it. getResource(ResourceUID) reverses this: it resolves the cluster, loading it or making a
 * proxy, rebuilds the key and returns a resource only if it has a predicate or a value.
 */
package fi.torrarex.daldaren.procore.internal;

import org.daldaren.db.Resource;
import org.daldaren.db.ResourceSerializer;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.exception.InvalidResourceReferenceException;
import org.daldaren.db.exception.ResourceNotFoundException;
import org.daldaren.db.impl.ClusterI;
import org.daldaren.db.impl.ResourceImpl;
import org.daldaren.db.impl.ResourceSupport;
import org.daldaren.db.procore.cluster.ClusterImpl;
import org.daldaren.db.procore.cluster.ClusterTraits;
import org.daldaren.db.service.ResourceUID;
import org.daldaren.db.service.SerialisationSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialisationSupportImpl implements SerialisationSupport, ResourceSupport
{

	// Predicate procedure for testing if resource exists
	static class ExistsPredicateProcedure implements ClusterI.PredicateProcedure<Integer>
	{

		/**
		 * Set by the first predicate the cluster reports.
		 */
		boolean exists = false;

		@Override
		public boolean execute(Integer context, int predicateKey, int objectIndex) {
			exists = true;
			return false; // Finish after the first
		}

	}

	private static final Logger LOGGER = LoggerFactory.getLogger(SerialisationSupportImpl.class);

	private final SessionImplSocket session;
	private final SessionImplSocket.ResourceSerializerImpl serializer;

	SerialisationSupportImpl(SessionImplSocket session)
	{
		this.session = session;
		this.serializer = session.resourceSerializer;
	}

	@Override
	public ResourceSerializer getResourceSerializer()
	{
		return serializer;
	}

	public long getRandomAccessId(int id)
	{
		try
		{
			// Failures are logged and 0 is returned instead, so this overload never throws.
			return serializer.createRandomAccessId(id);
		}
		catch (DatabaseException e)
		{
			LOGGER.error("Error creating random access id", e);
		}
		catch (Throwable t)
		{
			LOGGER.error("Unexpected error creating random access id", t);
		}
		return 0;
	}

	@Override
	public int getTransientId(Resource resource) throws DatabaseException
	{
		return serializer.getTransientId(resource);
	}

	public Resource getResource(long randomAccessId) throws DatabaseException
	{
		return serializer.getResource(randomAccessId);
	}

	@Override
	public int getTransientId(long randomAccessId) throws DatabaseException
	{
		return serializer.getTransientId(randomAccessId);
	}

	public long getRandomAccessId(Resource resource) throws DatabaseException
	{
		// The random-access id is the resource's own id, without the serializer.
		return resource.getResourceId();
	}

	@Override
	public Resource getResource(int transientId) throws DatabaseException
	{
		return session.getResource(transientId);
	}

	public ResourceUID getUID(Resource resource) throws DatabaseException
	{
		ResourceImpl impl = (ResourceImpl)resource;
		// The key packs the cluster and the index within it; the cluster table finds the cluster
		// from it.
		int resourceKey = impl.id;
		ClusterImpl cluster = session.clusterTable.getClusterOfResource(resourceKey);
		return cluster.clusterUID.toRID(ClusterTraits.getResourceIndexFromResourceKey(resourceKey));
	}

	public Resource getResource(ResourceUID uid) throws DatabaseException
	{
		ClusterI cluster = session.clusterTable.getClusterOrMakeProxyUnlessPurged(uid.asCID().second);
		// A purge dropped the cluster: nothing of it exists anymore.
		if (cluster == null) throw new ResourceNotFoundException("Resource with uid = " + uid + " does not exist: a purge dropped its cluster.");
		// The key is rebuilt from the resolved cluster's key and the UID's index.
		int key = ClusterTraits.createResourceKey(cluster.getClusterKey(), uid.getIndex());
		// Being in the cluster is not enough: the resource must also have at least one predicate
		// or a value.
		if(cluster.hasResource(key, session.clusterTranslator)) {
			ExistsPredicateProcedure pp = new ExistsPredicateProcedure();
			cluster.forPredicates(key, pp, 0, session.clusterTranslator);
			if (pp.exists) {
				return new ResourceImpl(session.resourceSupport, key);
			} else {
				if (cluster.hasValue(key, session.clusterTranslator))
					return new ResourceImpl(session.resourceSupport, key);
			}
		}
		// Also reached when the cluster has no such resource.
		throw new InvalidResourceReferenceException("Resource with uid = " + uid + " does not exist.");
	}

}
