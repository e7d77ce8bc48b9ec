// Stand-in for Paper's RegisteredServiceProvider.
package org.bukkit.plugin;

/**
 * Keeps only the provider.
 */
public final class RegisteredServiceProvider<T> {
    private final T provider;

    public RegisteredServiceProvider(T provider) { this.provider = provider; }

    public T getProvider() { return provider; }
}
