/*
 * Merges result rows into one ValidationJob per job id in first-seen order, and lends its row
 * parsing to the report and status readers. Ids come from IRI local names, and dates from calendar
 * literals, where an unbound column gives null.
 */
package com.zenvatra.validator.data;

import static com.zenvatra.sparql.Rdf4jValueConverter.convertAsString;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.AbstractTupleQueryResultHandler;
import org.eclipse.rdf4j.query.BindingSet;

/** Reads the job columns; it also parses them for the other readers. */
public class ValidationJobTupleReader extends AbstractTupleQueryResultHandler {
    private final Map<String, ValidationJob> jobs = new LinkedHashMap<>();

    @Override
    public void handleSolution(BindingSet row) {
        readJob(row, jobs.computeIfAbsent(id(row, "jobId"), id -> new ValidationJob()));
    }

    /**
     * Returns the live view of the map's values.
     */
    public Collection<ValidationJob> getJobs() {
        return jobs.values();
    }

    // A job has a row per completion date: the latest is kept.
    static void readJob(BindingSet row, ValidationJob job) {
        job.setJobId(id(row, "jobId"));
        job.setSchemaId(convertAsString(row.getValue("schema")));
        job.setRepository(convertAsString(row.getValue("repository")));
        job.setCreatedOn(date(row, "createdOn"));
        job.setCanceledOn(date(row, "canceledOn"));
        Date completedOn = date(row, "completedOn");
        if (completedOn != null && (job.getCompletedOn() == null || completedOn.after(job.getCompletedOn()))) {
            job.setCompletedOn(completedOn);
        }
    }

    // Ids are local names, so that Constants.toIri gives the IRI back.
    static String id(BindingSet row, String name) {
        // The column must be bound to an IRI; anything else fails the cast.
        return ((IRI) row.getValue(name)).getLocalName();
    }

    private static Date date(BindingSet row, String name) {
        Value value = row.getValue(name);
        // calendarValue reads an XML Schema date or dateTime literal, and the Gregorian calendar
        // turns it into a Date.
        return value == null ? null : ((Literal) value).calendarValue().toGregorianCalendar().getTime();
    }
}
