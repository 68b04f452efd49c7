/*
 * Converts web-service search inputs into simpledb query objects. extractConditionsForTable
 * gathers an optional structure match plus simple and JSON filter conditions, typed by the table's
 * header infos, into one condition; extractOrdering turns the comma-separated orderBy string of a
 * filter into Order objects.
 */
package beldetia.jchem.simpledb.resources;

import beldetia.jchem.simpledb.conditions.ConditionsParser;
import beldetia.jchem.simpledb.conditions.FieldFactory;
import beldetia.jchem.simpledb.conditions.Operator;
import beldetia.jchem.simpledb.conditions.simple.SimpleCondition;
import beldetia.jchem.simpledb.conditions.simple.SimpleField;
import beldetia.jchem.simpledb.conditions.simple.TypeProvider;
import beldetia.jchem.simpledb.ordering.Order;
import beldetia.jchem.simpledb.v2.HeaderInfoTypeProvider;
import beldetia.jchem.simpledb.v2.TableHandler;
import beldetia.jchem.ws2common.dto.DbFilter;
import beldetia.jchem.ws2common.dto.MolSearchOptions;

import com.google.common.collect.Lists;

import java.util.List;

final class ConditionsConverter {

    private ConditionsConverter() {
    }

    /**
     * Creates the search options from the incoming MolSearchOptions and DbFilter objects for the given TableHandler.
     */
    static SimpleCondition extractConditionsForTable(MolSearchOptions defaultMolSearch, DbFilter filter, TableHandler tableHandler) {
        // Field types come from the table's header infos, so parsed conditions use each column's
        // type.
        TypeProvider typeProvider = new HeaderInfoTypeProvider(tableHandler.listHeaderInfos());
        FieldFactory<SimpleCondition> fieldFactory = SimpleField.newFactory(typeProvider);
        List<SimpleCondition> all = Lists.newArrayList();
        // Structure matching on cd_structure is added only when the search options describe a real
        // search.
        if (defaultMolSearch != null && defaultMolSearch.isRealSearch()) {
            all.add(fieldFactory.createField("cd_structure").matches(defaultMolSearch));
        }

        if (filter != null) {
            ConditionsParser<SimpleCondition> parser = ConditionsParser.from(fieldFactory);
            // Simple and JSON conditions of the same filter are both added, not alternatives.
            List<SimpleCondition> simpleFilterConditions = parser.parseSimpleConditions(filter.getSimpleConditions());
            if (simpleFilterConditions != null && !simpleFilterConditions.isEmpty()) {
                all.addAll(simpleFilterConditions);
            }
            SimpleCondition filterConditions = parser.parseJsonConditions(filter.getConditions());
            if (filterConditions != null) {
                all.add(filterConditions);
            }
        }
        // Returns null when nothing applies, the sole condition as is, or an AND of all, e.g. a
        // structure search plus one JSON condition gives an AND of two.
        return all.isEmpty() ? null : (all.size() == 1 ? all.get(0) : ConditionsParser.combine(all, Operator.and));
    }

    /**
     * Extracts ordering from web services DbFilter object
     */
    static Order[] extractOrdering(DbFilter filter) {
        Order[] orderBy = null;
        // The filter is dereferenced without a null check, so callers must pass one; a null
        // orderBy yields a null array.
        if (filter.getOrderBy() != null) {
            String[] orderbyElements = filter.getOrderBy().split(",");
            orderBy = new Order[orderbyElements.length];

            for (int i = 0; i < orderbyElements.length; i++) {
                Order.SortDirection sortDirection = Order.SortDirection.ASCENDING;
                String field = orderbyElements[i];

                // A leading "-" marks descending order, e.g. "-mass,cd_id" gives mass descending
                // then cd_id ascending; elements are not trimmed.
                if (field.startsWith("-")) {
                    sortDirection = Order.SortDirection.DESCENDING;
                    field = field.substring(1);
                }
                // Fields here are created untyped, independent of the table's type provider.
                orderBy[i] = Order.by(SimpleField.byName(field, Object.class), sortDirection);
            }
        }
        return orderBy;
    }
}
