// Stand-in for the Newland SDK's com.newland.mtypex.command.AbstractCommand (base of the commands sent to the terminal).
package com.newland.mtypex.command;

public abstract class AbstractCommand {
}
