/*
 * Single-method sink for OM32 requests, implemented by both protocol classes.
 */
package app.accessory.feedback;

/**
 * ProtocolSender.
 */
public interface ProtocolSender {

	void send(OM32Request command);
}
