/*
 * Keeps at most one open card session per terminal name and hands it out after a health check.
 * getConnection and returnConnection both run under a lock for that terminal and pass through
 * validateConnection. validateConnection reuses a live session, or closes it and opens a new one
 * through APDU or PKCS#11. A scheduled task evicts inactive sessions every five minutes, and
 * closeAllConnections closes everything and stops that task.
 */
package com.pelrafen.imza.service;

import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tr.gov.tubitak.uekae.esya.api.common.util.bag.Pair;
import tr.gov.tubitak.uekae.esya.api.smartcard.apdu.APDUSmartCard;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.BaseSmartCard;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.CardType;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.P11SmartCard;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartOp;

/**
 * Connection pool for smart card connections with health checking
 */
@Singleton
public class SmartCardConnectionPool {
    private static final Logger log = LogManager.getLogger(SmartCardConnectionPool.class);

    /**
     * Maps a terminal name to its current session. Entries are changed or removed only while that
     * terminal's lock is held, except for the clear in closeAllConnections.
     */
    private final Map<String, BaseSmartCard> connectionPool = new ConcurrentHashMap<>();
    /**
     * Holds one monitor object per terminal name, created atomically by computeIfAbsent. Callers
     * for the same terminal share it, while different terminals do not block each other.
     */
    private final Map<String, Object> terminalLocks = new ConcurrentHashMap<>();
    /**
     * Running count of connection creations per terminal, used only in the creation log line.
     */
    private final Map<String, Integer> reconnectionAttempts = new ConcurrentHashMap<>();
    private final ScheduledExecutorService cleanupScheduler = Executors.newSingleThreadScheduledExecutor();

    public SmartCardConnectionPool() {
        // The first cleanup runs five minutes after construction, then every five minutes on the
        // single scheduler thread.
        cleanupScheduler.scheduleAtFixedRate(this::cleanupIdleConnections, 5, 5, TimeUnit.MINUTES);
        log.info("Smart card connection pool initialized");
    }

    /**
     * Get a connection from the pool or create a new one
     */
    public BaseSmartCard getConnection(String terminalName) {
        Object lock = terminalLocks.computeIfAbsent(terminalName, k -> new Object());

        synchronized (lock) {
            log.debug("Getting connection for terminal: {}", terminalName);

            BaseSmartCard connection = connectionPool.get(terminalName);

            try {
                // Creates a session when none is cached, replaces a dead one, or keeps a healthy
                // one; it throws only when opening a new session fails.
                connection = validateConnection(terminalName, connection);
                connectionPool.put(terminalName, connection);
                return connection;
            } catch (RuntimeException e) {
                log.warn("Validation failed for terminal {}: {}. Attempting to recreate.", terminalName, e.toString());
                // Evict and retry creation once
                evict(terminalName, connection);
                BaseSmartCard rebuilt = createConnection(terminalName);
                connectionPool.put(terminalName, rebuilt);
                return rebuilt;
            }
        }
    }

    /**
     * Return a connection to the pool
     */
    public void returnConnection(String terminalName, BaseSmartCard connection) {
        Object lock = terminalLocks.computeIfAbsent(terminalName, k -> new Object());
        synchronized (lock) {
            // A null card is ignored, leaving whatever is already cached for the terminal.
            if (connection == null) return;
            try {
                // The returned card may be swapped for a freshly opened session if its own session
                // is inactive or fails the check.
                BaseSmartCard validated = validateConnection(terminalName, connection);
                connectionPool.put(terminalName, validated);
                log.debug("Connection returned to pool for terminal: {}", terminalName);
            } catch (RuntimeException e) {
                log.warn("Returned connection invalid for terminal {}: {}. Evicting.", terminalName, e.toString());
                evict(terminalName, connection);
            }
        }
    }

    /**
     * Validate a connection and recreate it if invalid
     */
    public BaseSmartCard validateConnection(String terminalName, BaseSmartCard connection) {
        // Does no locking of its own; the pool's callers already hold the terminal lock. A null
        // card gives a new session, and an inactive session is closed and replaced, as is one
        // whose getSerial call throws.
        if (connection == null) {
            log.info("No existing connection for {}. Creating new.", terminalName);
            return createConnection(terminalName);
        }

        if (!connection.isSessionActive()) {
            log.info("Session inactive for {}. Recreating connection.", terminalName);
            safeClose(connection);
            return createConnection(terminalName);
        }

        try {
            // Health check: touch the token to verify the link is alive
            connection.getSerial();
            log.debug("Validated connection for terminal: {}", terminalName);
            return connection;
        } catch (Exception e) {
            log.warn("Health check failed for {}: {}. Recreating.", terminalName, e.toString());
            safeClose(connection);
            return createConnection(terminalName);
        }
    }

    /**
     * Create a new connection based on terminal type (APDU or P11)
     */
    private BaseSmartCard createConnection(String terminalName) {
        // The count is raised before each try, so a first creation logs attempt #1 and the next
        // rebuild logs #2.
        int attempts = reconnectionAttempts.getOrDefault(terminalName, 0) + 1;
        reconnectionAttempts.put(terminalName, attempts);
        log.info("Creating connection for terminal {} (attempt #{})", terminalName, attempts);

        try {
            // APDU access is used when the library supports the terminal directly, through its
            // javax.smartcardio CardTerminal. Otherwise the PKCS#11 slot and card type for the
            // terminal are looked up and a session is opened on that slot.
            if (APDUSmartCard.isSupported(terminalName)) {
                APDUSmartCard asc = new APDUSmartCard();
                CardTerminal ct = TerminalFactory.getDefault().terminals().getTerminal(terminalName);
                asc.openSession(ct);
                log.info("APDU connection established for terminal {}", terminalName);
                return asc;
            } else {
                Pair<Long, CardType> slotAndCardType = SmartOp.getSlotAndCardType(terminalName);
                P11SmartCard p11 = new P11SmartCard(slotAndCardType.getObject2());
                p11.openSession(slotAndCardType.getObject1());
                log.info("P11 connection established for terminal {} (slot {})", terminalName, slotAndCardType.getObject1());
                return p11;
            }
        } catch (Exception e) {
            log.error("Failed to create connection for terminal {}: {}", terminalName, e.toString(), e);
            // Any failure, checked or not, leaves as RuntimeException so the catch in
            // getConnection can handle it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes first, then removes the map entry; for a null card it only removes the entry.
     */
    private void evict(String terminalName, BaseSmartCard connection) {
        if (connection != null) {
            safeClose(connection);
        }
        connectionPool.remove(terminalName);
        log.info("Evicted connection for terminal: {}", terminalName);
    }

    /**
     * Closes only an active session and swallows errors, so cleanup paths never throw from here.
     */
    private void safeClose(BaseSmartCard connection) {
        try {
            if (connection.isSessionActive()) {
                connection.closeSession();
            }
        } catch (Exception e) {
            log.debug("Error while closing connection: {}", e.toString());
        }
    }

    /**
     * Close all connections in the pool
     */
    public void closeAllConnections() {
        log.info("Closing all connections in the pool");
        for (Map.Entry<String, BaseSmartCard> entry : connectionPool.entrySet()) {
            BaseSmartCard connection = entry.getValue();
            try {
                safeClose(connection);
                log.debug("Closed connection for terminal: {}", entry.getKey());
            } catch (Exception e) {
                log.error("Error closing connection for terminal: {}", entry.getKey(), e);
            }
        }
        connectionPool.clear();
        // After shutdown no further idle cleanup runs for this pool.
        cleanupScheduler.shutdown();
    }

    private void cleanupIdleConnections() {
        log.debug("Cleaning up idle connections");
        // ConcurrentHashMap iteration is weakly consistent, so removing entries during this loop
        // does not throw.
        for (Map.Entry<String, BaseSmartCard> entry : connectionPool.entrySet()) {
            String terminal = entry.getKey();
            // Under the terminal's lock, so a connection that getConnection has just put in is the one checked
            synchronized (terminalLocks.computeIfAbsent(terminal, k -> new Object())) {
                BaseSmartCard connection = connectionPool.get(terminal);
                try {
                    // Only dead or missing sessions are evicted; a live session stays cached no
                    // matter how long it has been idle.
                    if (connection == null || !connection.isSessionActive()) {
                        evict(terminal, connection);
                    }
                } catch (Exception e) {
                    // Exceptions are caught inside the task because one escaping a
                    // scheduleAtFixedRate run would cancel every later run.
                    log.error("Error checking connection for terminal: {}", terminal, e);
                    evict(terminal, connection);
                }
            }
        }
    }
}
