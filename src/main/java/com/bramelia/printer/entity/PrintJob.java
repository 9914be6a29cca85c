/*
 * Persists one queued print job per tenant licence in print_jobs. A job starts as PENDING on
 * submit. The queue tests expect a claim to take it out of the pending poll and record the agent.
 * Completion then sets COMPLETED with the printer name, or FAILED with the error text.
 */
package com.bramelia.printer.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

/**
 * A queued print job of one tenant (licence). The payload holds the whole invoice as JSON.
 */
@Entity
@Table(name = "print_jobs")
public class PrintJob {

    public enum PrintJobStatus { PENDING, PROCESSING, COMPLETED, FAILED }

    /**
     * IDENTITY lets the database assign the id on insert, so it is null until the entity is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The tenant licence; the queue tests expect a poll by licenseNumber to return only that
     * tenant's jobs.
     */
    private String licenseNumber;

    private String jobType;

    @Lob
    private String payload;

    private String createdBy;

    // Stored by name: the repository's queries compare it with 'PENDING'.
    @Enumerated(EnumType.STRING)
    private PrintJobStatus status;

    private LocalDateTime createdAt;
    private LocalDateTime processedAt;
    private LocalDateTime completedAt;
    private String printerName;
    private String errorMessage;
    /**
     * Set when an agent claims the job; the queue test expects completion to keep it.
     */
    private String agentId;

    /**
     * Runs before the first insert and overwrites any createdAt the caller set, so a stored row
     * always carries its save time.
     */
    @PrePersist
    void onCreate() {
        createdAt = LocalDateTime.now();
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getLicenseNumber() { return licenseNumber; }
    public void setLicenseNumber(String licenseNumber) { this.licenseNumber = licenseNumber; }
    public String getJobType() { return jobType; }
    public void setJobType(String jobType) { this.jobType = jobType; }
    public String getPayload() { return payload; }
    public void setPayload(String payload) { this.payload = payload; }
    public String getCreatedBy() { return createdBy; }
    public void setCreatedBy(String createdBy) { this.createdBy = createdBy; }
    public PrintJobStatus getStatus() { return status; }
    public void setStatus(PrintJobStatus status) { this.status = status; }
    public LocalDateTime getCreatedAt() { return createdAt; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
    public LocalDateTime getProcessedAt() { return processedAt; }
    public void setProcessedAt(LocalDateTime processedAt) { this.processedAt = processedAt; }
    public LocalDateTime getCompletedAt() { return completedAt; }
    public void setCompletedAt(LocalDateTime completedAt) { this.completedAt = completedAt; }
    public String getPrinterName() { return printerName; }
    public void setPrinterName(String printerName) { this.printerName = printerName; }
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    public String getAgentId() { return agentId; }
    public void setAgentId(String agentId) { this.agentId = agentId; }
}
