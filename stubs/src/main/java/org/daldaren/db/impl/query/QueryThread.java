/*
 * Stand-in for QueryThread of the generic database engine that this backend plugs into: one of a
 * query processor's threads, which run the session's tasks.
 */
package org.daldaren.db.impl.query;

import org.daldaren.db.Session;

public class QueryThread extends Thread {

    public static final ThreadLocal<QueryThread> threadLocal = new ThreadLocal<>();

    private final QueryProcessor processor;
    private final int index;

    QueryThread(QueryProcessor processor, int index) {
        super("Query Thread " + index);
        this.processor = processor;
        this.index = index;
        setDaemon(true);
    }

    public int getIndex() {
        return index;
    }

    public Session getSession() {
        return processor.session;
    }

    @Override
    public void run() {
        threadLocal.set(this);
        processor.work(this);
    }

}
