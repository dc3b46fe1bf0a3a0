/*
 * Name resolution and socket creation tied to one selected network.
 */
package pl.belvivel.ownproxy

import java.net.InetAddress
import java.net.Socket

interface NetworkRoute { fun resolve(host: String): Array<InetAddress>; fun socket(): Socket }
