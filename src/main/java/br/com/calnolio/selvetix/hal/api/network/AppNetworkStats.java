/*
 * A type with no members; Network.getAppsNetworkStats returns a list of it.
 */
package br.com.calnolio.selvetix.hal.api.network;

public class AppNetworkStats {
}
