package nextapp.websharing.service;

import nextapp.websharing.host.Host;

import org.w3c.dom.Element;

/**
 * Gives request handlers the connection, the session Host and a new response element.
 */
public interface Context {
    Element addResponseElement();
    Connection getConnection();
    Host getHost();
}
