// Stand-in for Bukkit's InvalidConfigurationException (the real API is not served here): only the members RPEngine calls.
package org.bukkit.configuration;

/** Stand-in for Bukkit's InvalidConfigurationException. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
