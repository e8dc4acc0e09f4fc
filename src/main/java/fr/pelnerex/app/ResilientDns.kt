package fr.pelnerex.app

import okhttp3.Dns
import okhttp3.dnsoverhttps.DnsOverHttps
import java.net.UnknownHostException

/**
 * Every lookup tries the system resolver first, so DoH is only queried when that fails.
 */
class ResilientDns(private val doh: DnsOverHttps) : Dns {
    override fun lookup(hostname: String): List<java.net.InetAddress> {
        // DNS système d'abord ; DoH en secours si la résolution système
        // échoue (UnknownHostException) ou ne renvoie aucune adresse.
        return try {
            val sys = Dns.SYSTEM.lookup(hostname)
            if (sys.isNotEmpty()) sys else doh.lookup(hostname)
        } catch (_: UnknownHostException) {
            // If DoH also fails, its UnknownHostException reaches the caller.
            doh.lookup(hostname)
        }
    }
}
