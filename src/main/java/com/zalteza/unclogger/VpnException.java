package com.zalteza.unclogger;

// An umbrella for the VPN exception classes...
class VpnException extends Exception {}
