/*
 * Checks that a javax ActiveMQ message wrapped as Jakarta reads and writes the same underlying
 * message for text, bytes and plain messages, including reply-to destinations, properties and
 * errors, and that unwrapping hands back the original object.
 */
package com.valtevex.sdk.messaging;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JmsNamespaceBridgeTest {

    @Test
    void javaxMessagesAreUsedThroughTheJakartaInterfacesAndUnwrappedBack() throws Exception {
        ActiveMQTextMessage text = new ActiveMQTextMessage();
        text.setJMSReplyTo(new ActiveMQQueue("replies"));
        // The wrapper writes through: text set on the Jakarta side is seen on the javax message.
        jakarta.jms.TextMessage jakartaText = JmsNamespaceBridge.wrapAsJakarta(text);
        jakartaText.setText("hello");
        assertEquals("hello", text.getText());
        assertEquals("replies", ((jakarta.jms.Queue) jakartaText.getJMSReplyTo()).getQueueName());
        // A Jakarta Queue given as a lambda is set as reply-to and read back on the javax side as
        // a Queue with the same name.
        jakartaText.setJMSReplyTo((jakarta.jms.Queue) () -> "other");
        assertEquals("other", ((javax.jms.Queue) text.getJMSReplyTo()).getQueueName());
        jakartaText.setBooleanProperty("flag", true);
        // Reading a boolean property as an int fails, and the failure surfaces as the Jakarta
        // JMSException type.
        assertThrows(jakarta.jms.JMSException.class, () -> jakartaText.getIntProperty("flag"));
        // Unwrapping returns the original instance, not a new wrapper, also after a second wrap.
        assertSame(text, JmsNamespaceBridge.wrapAsJavax(jakartaText));
        javax.jms.Message rewrapped = JmsNamespaceBridge.wrapAsJavax(JmsNamespaceBridge.wrapAsJakarta(text));
        assertSame(text, rewrapped);

        ActiveMQBytesMessage bytes = new ActiveMQBytesMessage();
        jakarta.jms.BytesMessage jakartaBytes = JmsNamespaceBridge.wrapAsJakarta(bytes);
        jakartaBytes.writeBytes(new byte[] {1, 2, 3});
        // reset switches the bytes message to read mode, so the javax side can read what the
        // Jakarta side wrote.
        jakartaBytes.reset();
        byte[] read = new byte[3];
        assertEquals(3, bytes.readBytes(read));
        assertArrayEquals(new byte[] {1, 2, 3}, read);

        ActiveMQMessage plain = new ActiveMQMessage();
        jakarta.jms.Message jakartaPlain = JmsNamespaceBridge.wrapAsJakarta(plain);
        jakartaPlain.setStringProperty("key", "value");
        assertEquals("value", plain.getStringProperty("key"));
        // A plain message is not wrapped as a text message, and null wraps to null.
        assertFalse(jakartaPlain instanceof jakarta.jms.TextMessage);
        assertNull(jakartaPlain.getJMSReplyTo());
        assertNull(JmsNamespaceBridge.wrapAsJakarta(null));
    }
}
