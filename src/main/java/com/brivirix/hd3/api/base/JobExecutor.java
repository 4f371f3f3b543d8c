package com.brivirix.hd3.api.base;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;

import java.util.Properties;

/**
 * One job (one ActiveSync command) that an operation or a delegate runs: it sends its command for
 * the account with the connection properties and reports the status, and may keep a result of
 * its own and a wish to be run once more.
 */
public interface JobExecutor {

    /**
     * Sends the job's command and handles the reply.
     *
     * @param prop the connection properties of the account (EasOperation.getAuth)
     * @return the status the job derived from the reply
     * @throws JobCommonException when the command could not be completed
     */
    int run(AccountEntity account, Properties prop) throws JobCommonException;

    /**
     * What the job read from the reply, of the job's own type (for a MoveItems job the outcome
     * of each item by its key); null for a job that keeps no result.
     */
    default Object getResult() {
        // Callers get null here, so a job that stores nothing needs no override.
        return null;
    }

    /**
     * Whether the reply asks for the job to be run once more (only a job that was allowed to
     * retry says so); false for a job that never asks.
     */
    default boolean isRetry() {
        // Only a job that overrides this can ever ask for another run.
        return false;
    }
}
