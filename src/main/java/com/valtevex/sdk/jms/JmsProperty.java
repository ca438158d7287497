/*
 * Holds a named, typed JMS property that Jackson can build from JSON and that can be applied to
 * either a javax or a jakarta message. Each setProperty loads the class named by type, calls its
 * one-String constructor on the value's text, and sets the result as an object property, turning
 * any failure into an IllegalArgumentException.
 */
package com.valtevex.sdk.jms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.InvocationTargetException;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class JmsProperty extends com.valtevex.sdk.messaging.JmsProperty {

    public final String name;
    public final String type;
    public final Object value;

    public JmsProperty(@JsonProperty("name") String name,
                       @JsonProperty("type") String type,
                       @JsonProperty("value") Object value) {
        super(name, type, value);
        this.name = name;
        this.type = type;
        this.value = value;
    }

    @JsonIgnore
    public void setProperty(Message message) {
        try {
            // For example, type "java.lang.Integer" with value 5 gives new Integer("5"); a null
            // value becomes the text "null".
            Object propertyValue = Class.forName(type).getConstructor(String.class).newInstance(String.valueOf(value));
            message.setObjectProperty(name, propertyValue);
        } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | JMSException |
                 InstantiationException | InvocationTargetException e) {
            // The message is this property's toString, so the failing name, type and value are
            // reported.
            throw new IllegalArgumentException(toString(), e);
        }
    }

    @JsonIgnore
    public void setProperty(jakarta.jms.Message message) {
        try {
            // Same conversion as the javax overload, for jakarta messages.
            Object propertyValue = Class.forName(type).getConstructor(String.class).newInstance(String.valueOf(value));
            message.setObjectProperty(name, propertyValue);
        } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | jakarta.jms.JMSException |
                 InstantiationException | InvocationTargetException e) {
            throw new IllegalArgumentException(toString(), e);
        }
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
