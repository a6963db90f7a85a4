/*
 * A validation task: which validator runs against which object type and property, with its config,
 * status, results and duration, plus offending values. getName returns the validator name.
 */
package com.zenvatra.validator.data;

import com.zenvatra.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ValidationTask extends Task {
    private String validatorName;
    /**
     * Stays 0 unless set; the generator leaves it unset, while readers take it from the taskOrder
     * column.
     */
    private int taskOrder;
    private String objectType;
    private String propertyName;
    /**
     * Null until read; ValidationTaskTupleReader sets it only when taskDuration is bound.
     */
    private Long evaluationDuration;
    /**
     * Holds min and optional max for cardinality tasks, or range for range tasks, as built by
     * SomlSchemaValidationTaskGenerator and parsed back from JSON by ValidationTaskTupleReader.
     */
    private Map<String, Object> validatorConfig;
    /**
     * Starts empty; ValidationTaskTupleReader appends each distinct result string.
     */
    private List<String> result = new ArrayList<>();
    // filled by reports only, never stored
    private List<String> offendingValues;

    @Override
    public String getName() {
        return validatorName;
    }

    public String getValidatorName() {
        return validatorName;
    }

    public void setValidatorName(String validatorName) {
        this.validatorName = validatorName;
    }

    public int getTaskOrder() {
        return taskOrder;
    }

    public void setTaskOrder(int taskOrder) {
        this.taskOrder = taskOrder;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public Long getEvaluationDuration() {
        return evaluationDuration;
    }

    public void setEvaluationDuration(Long evaluationDuration) {
        this.evaluationDuration = evaluationDuration;
    }

    public Map<String, Object> getValidatorConfig() {
        return validatorConfig;
    }

    public void setValidatorConfig(Map<String, Object> validatorConfig) {
        this.validatorConfig = validatorConfig;
    }

    public List<String> getResult() {
        return result;
    }

    public void setResult(List<String> result) {
        this.result = result;
    }

    public List<String> getOffendingValues() {
        return offendingValues;
    }

    public void setOffendingValues(List<String> offendingValues) {
        this.offendingValues = offendingValues;
    }
}
