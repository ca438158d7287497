/*
 * JSON-bound message property holding a name, a fully qualified class name and a value.
 * setProperty builds a typed value from these and sets it as an object property on either a javax
 * or a jakarta message.
 */
package com.valtevex.sdk.messaging;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.InvocationTargetException;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class JmsProperty {

    public final String name;
    public final String type;
    public final Object value;

    public JmsProperty(@JsonProperty("name") String name, @JsonProperty("type") String type, @JsonProperty("value") Object value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    @JsonIgnore
    public void setProperty(Message message) {
        try {
            // The value is turned into text with String.valueOf and passed to the type's
            // single-String constructor. For example, type java.lang.Integer with value 42 gives
            // new Integer("42"), and a null value becomes the text "null". A type without such a
            // constructor fails.
            Object propertyValue = Class.forName(type).getConstructor(String.class).newInstance(String.valueOf(value));
            message.setObjectProperty(name, propertyValue);
        } catch (
                NoSuchMethodException | ClassNotFoundException | IllegalAccessException | JMSException | InstantiationException |
                        InvocationTargetException e) {
            // Reflection and JMS failures all become an IllegalArgumentException whose message is
            // this property's toString, with the original exception kept as the cause.
            throw new IllegalArgumentException(toString(), e);
        }
    }

    @JsonIgnore
    public void setProperty(jakarta.jms.Message message) {
        try {
            Object propertyValue = Class.forName(type).getConstructor(String.class).newInstance(String.valueOf(value));
            message.setObjectProperty(name, propertyValue);
        } catch (
                NoSuchMethodException | ClassNotFoundException | IllegalAccessException | jakarta.jms.JMSException | InstantiationException |
                        InvocationTargetException e) {
            throw new IllegalArgumentException(toString(), e);
        }
    }

    @Override
    public String toString() {
        // Built by reflection, so all three fields appear without being listed by hand.
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

}
