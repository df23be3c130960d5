package br.com.calnolio.selvetix.hal.api.installer;

import java.util.Map;

/**
 * Installs and removes packages, system updates and certificates. The int results are 0 on
 * success.
 */
public abstract class Installer {
    public Installer(Map<String, ?> configuration) {
    }

    public abstract int install(String path);

    public abstract int uninstallApk(String packageName);

    public abstract int installSystemCertificationAuthority(String alias, String path);

    public abstract int removeSystemCertificationAuthority(String alias, String path);
}
