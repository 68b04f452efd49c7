/*
 * Condition type that can be written as JSON, with a chosen operator prefix index, and converted
 * into another Condition type through a FieldFactory.
 */
package beldetia.jchem.simpledb.conditions.simple;

import beldetia.jchem.simpledb.conditions.Condition;
import beldetia.jchem.simpledb.conditions.FieldFactory;

import com.google.gson.JsonElement;

public interface SimpleCondition extends Condition<SimpleCondition> {
    JsonElement asJsonCondition();

    JsonElement asJsonCondition(int operatorPrefixIndex);

    <C extends Condition<C>> C transformWith(FieldFactory<C> fieldFactory);
}
