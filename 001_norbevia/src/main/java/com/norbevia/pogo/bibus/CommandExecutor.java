/*
 * A command whose execute step reports failure through CommandExecutionException.
 */
package com.norbevia.pogo.bibus;

public interface CommandExecutor {

    public void execute() throws CommandExecutionException;
}
