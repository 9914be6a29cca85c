/*
 * Spring Data JPA repository for PrintJob rows, keyed by Long id, scoped mostly by licence number
 * and status. Derived finders list jobs oldest first, count them or return the ten newest. A job
 * moves through claimJob, which moves it out of PENDING only if it is still pending, and
 * completeJob, which records the outcome unconditionally by id. deleteOldJobs removes finished
 * rows. The three update and delete queries run as bulk JPQL statements, so PrintJob entities
 * already loaded in the same persistence context are not refreshed by them.
 */
package com.bramelia.printer.repository;

import com.bramelia.printer.entity.PrintJob;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface PrintJobRepository extends JpaRepository<PrintJob, Long> {

    // Find jobs by license number and status
    List<PrintJob> findByLicenseNumberAndStatusOrderByCreatedAtAsc(
            String licenseNumber,
            PrintJob.PrintJobStatus status
    );

    // Find all jobs by status
    List<PrintJob> findByStatusOrderByCreatedAtAsc(PrintJob.PrintJobStatus status);

    // Find next pending job for specific license
    @Query("SELECT p FROM PrintJob p WHERE p.status = 'PENDING' " +
            "AND p.licenseNumber = :licenseNumber " +
            "ORDER BY p.createdAt ASC LIMIT 1")
    Optional<PrintJob> findNextPendingJob(@Param("licenseNumber") String licenseNumber);

    // Count jobs for license with the given status
    long countByLicenseNumberAndStatus(
            String licenseNumber,
            PrintJob.PrintJobStatus status
    );

    // Get recent jobs for license
    List<PrintJob> findTop10ByLicenseNumberOrderByCreatedAtDesc(String licenseNumber);

    // Claim a pending job for an agent
    @Modifying
    @Transactional
    @Query("UPDATE PrintJob p SET p.status = :newStatus, p.processedAt = :processedAt, " +
            "p.agentId = :agentId WHERE p.id = :id AND p.status = 'PENDING'")
    int claimJob(
            @Param("id") Long id,
            @Param("newStatus") PrintJob.PrintJobStatus newStatus,
            @Param("processedAt") LocalDateTime processedAt,
            @Param("agentId") String agentId
    );

    // Mark job as completed
    @Modifying
    @Transactional
    @Query("UPDATE PrintJob p SET p.status = :status, p.completedAt = :completedAt, " +
            "p.printerName = :printerName, p.errorMessage = :errorMessage " +
            "WHERE p.id = :id")
    int completeJob(
            @Param("id") Long id,
            @Param("status") PrintJob.PrintJobStatus status,
            @Param("completedAt") LocalDateTime completedAt,
            @Param("printerName") String printerName,
            @Param("errorMessage") String errorMessage
    );

    // Clean up old jobs
    @Modifying
    @Transactional
    @Query("DELETE FROM PrintJob p WHERE p.status IN ('COMPLETED', 'FAILED') " +
            "AND p.createdAt < :cutoffDate")
    int deleteOldJobs(@Param("cutoffDate") LocalDateTime cutoffDate);
}
