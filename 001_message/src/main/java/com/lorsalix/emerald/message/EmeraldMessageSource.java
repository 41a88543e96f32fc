package com.lorsalix.emerald.message;

/**
 * Describes a means to associate a source of messages from a particular
 * EmeraldMessageAgent.
 *
 */
public interface EmeraldMessageSource
{
public final static String version_string =
  "$Id: EmeraldMessageSource.java,v 2.3 2007/02/08 21:53:36 devuser Exp $";
  
/**
 * All sources have a "name," that is a meaningful extension to the IP
 * address and port number that uniquely defines the context of a source
 * within the network, and a string description for the context within
 * a given host or "name space."
 * @return String
 */
public String get_name();

/**
 * Per the shutdown description, transports owned by third parties are deregistered through this
 * owner.
 */
public EmeraldTransportOwner get_owner();

/**
 * A shutdown request results in the closing of a channel(for TCP) or
 * deregistration by a transport owner for transports owned by third parties
 * (e.g., maintaining source info for UDP messages from third parties).
 * Furthermore, if a EmeraldMessageSource is managed by an Emerald message
 * handler, the shutdown request should be propogated to the handler to
 * notify the interested parties.
 */
public void shutdown(long delay);

/**
 * A per-source key/value store for callers; get_app_data returns what set_app_data stored under
 * the same key.
 */
public Object get_app_data(Object key);

public void set_app_data(Object key, Object data);

public boolean is_active();

}
