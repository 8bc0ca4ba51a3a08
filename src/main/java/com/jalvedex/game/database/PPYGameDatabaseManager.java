/*
 * A process-wide singleton that caches open PPYGameDatabase instances in a map from scope to a map
 * from file name to database. openDatabase looks up the file name derived from the logical name,
 * and on a miss it creates a database and registers it, so repeated opens with the same name and
 * scope return the same instance. File names are the MD5 of the logical name, prefixed with the
 * session user id unless the scope is ATTR_GLOBAL_PUBLIC. clear closes every cached database and
 * discards the singleton, and dropDB unregisters, closes and deletes one database.
 */
package com.jalvedex.game.database;

import com.jalvedex.base.EngineManager;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class PPYGameDatabaseManager {

    static final String DEFAULTDATABASE = "__default__";

    private static PPYGameDatabaseManager  ourInstance ;

	
	/**
	 * HashMap<Integer: scope, HashMap< DBNAME, database > >
	 */
	private HashMap<Integer, HashMap<String, PPYGameDatabase>> _scopeMap = new HashMap<Integer, HashMap<String,PPYGameDatabase>>();

    public static synchronized PPYGameDatabaseManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new PPYGameDatabaseManager();
        }

        return ourInstance;
    }
	
	/**
	 * Creates and stores the inner map the first time a scope is used.
	 */
	protected HashMap< String, PPYGameDatabase> ensureMap(int scope)
	{
		HashMap< String, PPYGameDatabase> map = _scopeMap.get(scope);
		if (map == null) {
			map = new HashMap<String, PPYGameDatabase>();
			_scopeMap.put(scope, map);
		}
		return map;
	}
	
	/**
	 * Example: at scope 1 a name becomes "game.<md5>.db", and at scope 0 with user id 42 it
	 * becomes "game.42.<md5>.db". The user id is read on every call, so after a user change the
	 * same name resolves to a different file.
	 */
	private String getDBName(String dbname, int scope)
	{
		String dbName = IOUtils.md5(dbname);
		if (scope == PPYGameDatabase.ATTR.ATTR_GLOBAL_PUBLIC) {
			dbName = LangUtils.format("game.%s.db", dbName);
		}else { // other scopes are stored per user
			dbName = LangUtils.format("game.%d.%s.db", EngineManager.getGameSession().getUID(), dbName);
		}
		return dbName;
	}
	
	/**
	 * called by openDatabase when no database is registered yet
	 */
	protected PPYGameDatabase createDatabase(String dbname, int scope)
	{

        String dbName = getDBName(dbname, scope);
        PPYGameDatabase db = new PPYGameDatabase(dbName);
		
	    // The file name serves as the id and as the cache key, so a later findDatabase with the
	    // same name and scope finds this instance.
	    db.setDbId(dbName);
	    db.setScope(scope);
	    addDatabase(db, scope);
	    return db;
	}
	
	
	public synchronized PPYGameDatabase findDatabase(String name, int scope) {
		PPYGameDatabase db = null;
		HashMap< String, PPYGameDatabase> map = _scopeMap.get(scope);
		if (map != null) {
			db = map.get( getDBName(name, scope) );
		}
		
		return db;
	}

	public synchronized PPYGameDatabase openDatabase(int scopeValue)
	{
		return openDatabase( DEFAULTDATABASE, scopeValue);
	}

    public synchronized PPYGameDatabase openDatabase(int gameid, int scopeValue)
    {
        return openDatabase( DEFAULTDATABASE, scopeValue);
    }

	public synchronized PPYGameDatabase openDatabase(String dbName, int scopeValue)
	{
		PPYGameDatabase database = findDatabase(dbName, scopeValue);
		if (database == null) {
			database = createDatabase(dbName, scopeValue);
		}
		return database;
	}
	
	/**
	 * If a database with the same id is already registered in that scope, the existing entry is
	 * kept.
	 */
	public synchronized void addDatabase(PPYGameDatabase database, int scope) {
		if (database != null && database.getDbId() != null) {
			HashMap<String, PPYGameDatabase> dict = ensureMap(scope);
			if (!dict.containsKey(database.getDbId())) {
				dict.put(database.getDbId(), database);
			}
		}
	}

    public synchronized void clear() {
        Collection<HashMap<String, PPYGameDatabase>> scoped = _scopeMap.values();
        Iterator<HashMap<String, PPYGameDatabase>> iterator = scoped.iterator();
        while(iterator.hasNext()) {
            HashMap<String, PPYGameDatabase> map = iterator.next();
            Collection<PPYGameDatabase> dbs = map.values();

            Iterator<PPYGameDatabase> dbiter = dbs.iterator();
            while(dbiter.hasNext()) {
                Database db = dbiter.next();
                db.close();
            }
        }
        _scopeMap.clear();
        // The next getInstance builds a new, empty manager.
        ourInstance = null;
    }

    public synchronized void dropDB(final PPYGameDatabase db) {
        // Finds the map through the scope and id that createDatabase set on the database; the file
        // is deleted even when the database was not registered.
        HashMap<String, PPYGameDatabase> map = _scopeMap.get(db.getScope());
        if (map != null) {
            map.remove(db.getDbId());
        }
        db.close();
        db.dropDatabase();
    }
}
