package com.brivirix.hd3.api.dns;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.manager.DNSManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * DNS SRV lookups (RFC 2782) for the services of one domain, through the JDK's JNDI DNS provider,
 * asking the DNS server that DNSManager names (the system's when none is set).
 */
public class NxDnsLookup {

    private static final String TAG = "NxDnsLookup";
    private static final String DNS_CONTEXT_FACTORY = "com.sun.jndi.dns.DnsContextFactory";
    /**
     * Used only to pick among records by weight.
     */
    private static final Random sRandom = new SecureRandom();

    private final DNSManager mDnsManager;
    private final String mDomain;

    public NxDnsLookup(DNSManager dnsManager, String domain) {
        mDnsManager = dnsManager;
        mDomain = domain;
    }

    /**
     * The SRV records of "service.protocol.domain", e.g. lookupSRV("_autodiscover", "_tcp"); empty
     * when the name has none. Records whose target is "." (service not offered) are left out.
     *
     * @throws NamingException when the DNS server can't be asked or its answer can't be read
     */
    public List<SRVRecord> lookupSRV(String service, String protocol) throws NamingException {
        String name = service + "." + protocol + "." + mDomain;
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, DNS_CONTEXT_FACTORY);
        String server = mDnsManager.getDnsServer();
        if (server != null) {
            env.put(Context.PROVIDER_URL, "dns://" + server);
        }
        // The initial query timeout, in milliseconds, and the number of retries.
        env.put("com.sun.jndi.dns.timeout.initial", "2000");
        env.put("com.sun.jndi.dns.timeout.retries", "2");

        List<SRVRecord> records = new ArrayList<>();
        DirContext context = new InitialDirContext(env);
        try {
            // Only SRV is asked for; a name without SRV gives a null attribute and an empty list.
            Attribute srv = context.getAttributes(name, new String[]{"SRV"}).get("SRV");
            if (srv != null) {
                NamingEnumeration<?> values = srv.getAll();
                while (values.hasMore()) {
                    SRVRecord record = parse(String.valueOf(values.next()));
                    if (record != null) {
                        records.add(record);
                    }
                }
            }
        } catch (NameNotFoundException e) {
            LogTimber.tag(TAG).i("no SRV record for %s", name);
        } finally {
            context.close();
        }
        LogTimber.tag(TAG).d("SRV %s via %s: %s", name, server == null ? "system DNS" : server, records);
        return records;
    }

    /** Reads "priority weight port target" as the provider gives it; null when malformed or ".". */
    private static SRVRecord parse(String text) {
        // Example: "10 60 443 host." gives priority 10, weight 60, port 443, target "host".
        String[] fields = text.trim().split("\\s+");
        if (fields.length != 4) {
            LogTimber.tag(TAG).w("malformed SRV record: %s", text);
            return null;
        }
        String target = fields[3];
        if (target.endsWith(".")) {
            target = target.substring(0, target.length() - 1);
        }
        // A target of "." is empty once its dot is cut: RFC 2782's sign that the service is not
        // offered.
        if (target.isEmpty()) {
            return null;
        }
        try {
            return new SRVRecord(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[2]), target.toLowerCase(Locale.ROOT));
        } catch (NumberFormatException e) {
            LogTimber.tag(TAG).w("malformed SRV record: %s", text);
            return null;
        }
    }

    /**
     * The record to use, chosen as RFC 2782 says: among the records of the lowest priority, one
     * picked at random in proportion to its weight (weight 0 records only get a small chance).
     * Null for a null or empty list.
     */
    public static SRVRecord getHighServiceAvailability(List<SRVRecord> records) {
        if (records == null || records.isEmpty()) {
            return null;
        }
        int priority = Integer.MAX_VALUE;
        for (SRVRecord record : records) {
            // The lowest value is the most preferred priority.
            priority = Math.min(priority, record.mPriority);
        }
        List<SRVRecord> candidates = new ArrayList<>();
        int totalWeight = 0;
        for (SRVRecord record : records) {
            if (record.mPriority == priority) {
                // weight 0 records go first
                if (record.mWeight == 0) {
                    candidates.add(0, record);
                } else {
                    candidates.add(record);
                }
                totalWeight += record.mWeight;
            }
        }
        // pick is 0 to totalWeight inclusive. Example: weights 0, 10 and 30 give a total of 40. A
        // pick of 0 takes the weight 0 record, 1 to 10 the second and 11 to 40 the third.
        int pick = sRandom.nextInt(totalWeight + 1);
        int runningSum = 0;
        for (SRVRecord record : candidates) {
            runningSum += record.mWeight;
            if (runningSum >= pick) {
                return record;
            }
        }
        return candidates.get(candidates.size() - 1);
    }
}
