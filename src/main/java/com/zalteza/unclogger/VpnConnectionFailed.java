/*
 * A checked VpnException subtype with no state; only its type tells it apart.
 */
package com.zalteza.unclogger;

class VpnConnectionFailed extends VpnException {}
