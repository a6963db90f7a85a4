/*
 * Builds validation tasks from a schema by walking its objects, filtered by type name, and each
 * object's properties, filtered by property name. Each kept property yields a cardinality task
 * when it has a minimum above zero or any maximum. It then yields a range task when it has a
 * range, so tasks follow schema order with cardinality first.
 */
package com.zenvatra.validator.data;

import com.zenvatra.models.SomlProperty;
import com.zenvatra.models.SomlSchema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Turns the properties of a schema's objects into cardinality and range tasks. */
public class SomlSchemaValidationTaskGenerator {

    /**
     * Uses every object name of the schema as the type filter.
     */
    public List<ValidationTask> prepareForValidation(SomlSchema schema, Set<String> properties) {
        return prepareForValidation(schema, schema.getObjects().keySet(), properties);
    }

    public List<ValidationTask> prepareForValidation(SomlSchema schema, Set<String> types, Set<String> properties) {
        List<ValidationTask> tasks = new ArrayList<>();
        schema.getObjects().forEach((objectName, object) -> {
            if (!types.contains(objectName)) {
                return;
            }
            object.getProperties().forEach((propertyName, property) -> {
                // A null or empty property set keeps all properties; a non-empty set keeps only
                // the names it holds.
                if (properties == null || properties.isEmpty() || properties.contains(propertyName)) {
                    addTasks(tasks, objectName, propertyName, property);
                }
            });
        });
        return tasks;
    }

    private void addTasks(List<ValidationTask> tasks, String objectName, String propertyName, SomlProperty property) {
        if (property.getMin() > 0 || property.getMax() != null) {
            Map<String, Object> config = new LinkedHashMap<>();
            // min is stored even when zero, and max only when set: min 0 with max 3 gives {min=0,
            // max=3}, and min 2 alone gives {min=2}.
            config.put("min", property.getMin());
            if (property.getMax() != null) {
                config.put("max", property.getMax());
            }
            tasks.add(newTask("cardinality", objectName, propertyName, config));
        }
        if (property.getRange() != null) {
            tasks.add(newTask("range", objectName, propertyName, Map.of("range", property.getRange())));
        }
    }

    private ValidationTask newTask(String name, String objectName, String propertyName, Map<String, Object> config) {
        ValidationTask task = new ValidationTask();
        task.setValidatorName(name);
        task.setObjectType(objectName);
        task.setPropertyName(propertyName);
        task.setValidatorConfig(config);
        return task;
    }
}
