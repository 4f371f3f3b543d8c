package com.brivirix.hd3.api.activesync;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.JobSyncFolderHierarchy;
import com.brivirix.hd3.api.activesync.ops.EasFolderManage;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.platform.cypher.SecureStringKt;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import standin.exchange.StandInServer;

/**
 * The stand-in Exchange server started on a free port with the settings of
 * stubs/standin.properties, and an account of the library pointed at it, set up as a caller of
 * the library does: a DomainFactory, the server's host settings and the account, saved.
 */
public final class StandInFixture {

    public static final String USER = "al@example.com";
    public static final String PASSWORD = "secret";

    public final Context context = RuntimeEnvironment.getApplication();
    public final DomainFactory factory = new DomainFactory(context);
    public final StandInServer server;
    public final HostAuthEntity hostAuth;
    public final AccountEntity account;

    public StandInFixture() throws IOException {
        this(settings());
    }

    public StandInFixture(Properties settings) throws IOException {
        // Port 0 in the settings lets the server bind any free port; getPort is read only after
        // start.
        server = new StandInServer(settings);
        server.start();
        // The account refers to the host settings by their id, so these are saved first.
        hostAuth = factory.getHostAuthRepository().createEmptyHostAuth();
        hostAuth.setAddress("127.0.0.1");
        hostAuth.setPort(server.getPort());
        hostAuth.setLoginId(USER);
        hostAuth.setPassword(SecureStringKt.toSecureString(PASSWORD));
        factory.getHostAuthRepository().save(hostAuth);
        account = factory.getAccountRepository().createEmptyAccount();
        account.setEmailAddress(USER);
        account.setHostAuthKeyRecv(hostAuth.getId());
        account.setProtocolVersion("14.1");
        factory.getAccountRepository().save(account);
    }

    /** Runs the FolderSync job; changed, when given, gets whether the folder list changed. */
    public int folderSync(boolean[] changed) throws EasCommonException {
        // The account is read again so that the sync key of the last run is sent.
        AccountEntity saved = factory.getAccountRepository().getAccount(account.getId());
        EasFolderManage op = new EasFolderManage(context, saved, null, factory);
        // The status is ignored; only the changed flag is passed on.
        return new JobSyncFolderHierarchy(context, saved, hostAuth, op, op, (status, c) -> {
            if (changed != null) {
                changed[0] = c;
            }
        }, factory).run(saved, op.getAuth(true));
    }

    /** The stand-in's settings file, on a free port. */
    public static Properties settings() throws IOException {
        Properties settings = new Properties();
        // The path is relative to the working directory. Each call reads the file anew, so callers
        // can change their own copy.
        try (InputStream in = new java.io.FileInputStream("stubs/standin.properties")) {
            settings.load(in);
        }
        settings.setProperty("port", "0");
        return settings;
    }

    public void close() {
        // A test that replaces the fixture must call this on the old one first.
        server.stop();
    }
}
