/*
 * Exercises services taken from a DomainFactory over the Robolectric application. These are the
 * heartbeat controller with its network-dependent limits and its saves to the account, the
 * server-migration check, SRV record choice, and reading an email address from a certificate.
 * setUp saves one account whose id the tests pass to the services. setWifi changes what the active
 * network reports through Robolectric shadows, so the network manager sees either wifi or
 * cellular.
 */
package com.brivirix.hd3.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.brivirix.hd3.api.activesync.ServerMigrationChecker;
import com.brivirix.hd3.api.activesync.push.HeartbeatController;
import com.brivirix.hd3.api.dns.NxDnsLookup;
import com.brivirix.hd3.api.dns.SRVRecord;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.repository.AccountRepository;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * The services the jobs rest on, through the factory the caller creates.
 */
@RunWith(RobolectricTestRunner.class)
public class DomainServicesTest {

    private Context mContext;
    private DomainFactory mFactory;
    private long mAccountId;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mFactory = new DomainFactory(mContext);
        AccountEntity account = mFactory.getAccountRepository().createEmptyAccount();
        account.setEmailAddress("al@example.com");
        mFactory.getAccountRepository().save(account);
        mAccountId = account.getId();
    }

    private void setWifi(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Only the capabilities of the current active network are replaced. Later calls on an
        // existing controller see the change, because its ceiling moves after the switch below.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private long storedHeartbeat() {
        return mFactory.getAccountRepository().getAccount(mAccountId).getPingDuration();
    }

    @Test
    public void heartbeatKeepsItsLimitsAndIsSavedWithTheAccount() {
        AccountRepository accounts = mFactory.getAccountRepository();
        setWifi(false);
        // The starting value of 3000 is clamped to the 1680 ceiling off wifi and is saved to the
        // account at once.
        HeartbeatController heartbeat = new HeartbeatController(accounts, mFactory.getNetworkManager(), mAccountId, 3000);
        // Normal mode off wifi: 240 to 1680 s, in steps of 300 s.
        assertFalse(heartbeat.isShortDurationMode());
        assertEquals(1680, heartbeat.get());
        assertEquals(1680, storedHeartbeat());
        // An increase at the ceiling gives 1620 and is saved; the decrease that follows takes a
        // full step, 1620 - 300 = 1320.
        assertEquals(1620, heartbeat.increase());
        assertEquals(1620, storedHeartbeat());
        assertEquals(1320, heartbeat.decrease());
        // The one-argument set keeps 100 even though it is below the 240 floor, and saves it.
        assertEquals(100, heartbeat.set(100));
        assertEquals(100, storedHeartbeat());

        // On wifi the ceiling is 900 s and the step 180 s.
        setWifi(true);
        // With the limit applied, 3000 drops to the 900 wifi ceiling, a decrease gives 900 - 180 =
        // 720, and 10 rises to the 240 floor.
        assertEquals(900, heartbeat.set(3000, false));
        assertEquals(720, heartbeat.decrease());
        assertEquals(240, heartbeat.set(10, false));

        // The high-priority push setting chooses the short duration mode, 180 to 240 s.
        mContext.getSharedPreferences("hd3_repository", Context.MODE_PRIVATE).edit()
                .putBoolean("high_priority_push", true).commit();
        HeartbeatController shortMode = new HeartbeatController(accounts, mFactory.getNetworkManager(), mAccountId, 3000);
        assertTrue(shortMode.isShortDurationMode());
        assertEquals(240, storedHeartbeat());
    }

    @Test
    public void serverMigrationIsNeededOnlyForItsCases() {
        ServerMigrationChecker checker = new ServerMigrationChecker(mFactory.getAccountRepository(),
                mFactory.getComplianceManager());
        String userNotFound = "{\"X-CasErrorCode\":\"UserNotFound\"}";
        // Mode 0 needs the UserNotFound error code together with status 404; the same body with
        // 401, or another code with 404, gives false.
        assertTrue(checker.executeIfNeed(mContext, 0, mAccountId, userNotFound, 404));
        assertFalse(checker.executeIfNeed(mContext, 0, mAccountId, userNotFound, 401));
        assertFalse(checker.executeIfNeed(mContext, 0, mAccountId, "{\"X-CasErrorCode\":\"Other\"}", 404));
        // Mode 1 needs the int 123 with status 200. The int 122 and the string "123" both give
        // false, so the value's type matters as well as its value.
        assertTrue(checker.executeIfNeed(mContext, 1, mAccountId, 123, 200));
        assertFalse(checker.executeIfNeed(mContext, 1, mAccountId, 122, 200));
        assertFalse(checker.executeIfNeed(mContext, 1, mAccountId, "123", 200));
        // Mode 2 needs a non-empty host name with status 451; an empty string or null gives false.
        assertTrue(checker.executeIfNeed(mContext, 2, mAccountId, "new.example.com", 451));
        assertFalse(checker.executeIfNeed(mContext, 2, mAccountId, "", 451));
        assertFalse(checker.executeIfNeed(mContext, 2, mAccountId, null, 451));
    }

    private static SRVRecord srv(int priority, int weight, String target) throws Exception {
        // The four-argument constructor is not public, so it is opened through reflection; every
        // record gets port 443.
        Constructor<SRVRecord> c = SRVRecord.class.getDeclaredConstructor(int.class, int.class, int.class, String.class);
        c.setAccessible(true);
        return c.newInstance(priority, weight, 443, target);
    }

    @Test
    public void srvRecordIsPickedByPriorityThenWeight() throws Exception {
        List<SRVRecord> records = new ArrayList<>();
        records.add(srv(10, 100, "backup.example.com"));
        records.add(srv(5, 75, "heavy.example.com"));
        records.add(srv(5, 25, "light.example.com"));
        int heavy = 0;
        int light = 0;
        // The choice is random, so it is repeated 2000 times. The priority-10 record must never be
        // chosen over the priority-5 ones. Their weights of 75 and 25 should give the heavy record
        // about three times as often, and the check asks for more than twice as often and at least
        // one light pick.
        for (int i = 0; i < 2000; i++) {
            String target = NxDnsLookup.getHighServiceAvailability(records).getTarget();
            assertFalse("a record of a lower priority was chosen", target.startsWith("backup"));
            if (target.startsWith("heavy")) {
                heavy++;
            } else {
                light++;
            }
        }
        assertTrue(heavy > 2 * light && light > 0);
        // An empty list gives null rather than an exception.
        assertEquals(null, NxDnsLookup.getHighServiceAvailability(new ArrayList<>()));
    }

    @Test
    public void certificateGivesItsEmailAddress() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X509V3CertificateGenerator builder = new X509V3CertificateGenerator();
        builder.setSerialNumber(BigInteger.ONE);
        builder.setIssuerDN(new X500Principal("CN=Test CA"));
        builder.setSubjectDN(new X500Principal("CN=Jane Doe"));
        builder.setNotBefore(new Date(System.currentTimeMillis() - 60_000));
        builder.setNotAfter(new Date(System.currentTimeMillis() + 86_400_000));
        builder.setPublicKey(keys.getPublic());
        builder.setSignatureAlgorithm("SHA256withRSA");
        // The email address appears only in the subject alternative name as an rfc822Name, so the
        // parser must read that extension and not the subject name.
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.rfc822Name, "Jane.Doe@Example.com")));
        X509Certificate certificate = builder.generate(keys.getPrivate());

        // The address comes back all in lower case, although the certificate stores it in mixed
        // case.
        assertEquals("jane.doe@example.com", mFactory.getEWSManager().parseEmailAddressFromCert(certificate));
    }
}
