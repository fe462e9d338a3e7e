/*
 * Reports a three-row frame's predictions with id as association id, then statistics of its typed
 * features, then two actuals, all to one channel directory. Files already there are remembered
 * first, so only the new ones are printed, oldest first.
 */
package com.dorralin.mlops_spark_utils_scala

import java.io.File

import scala.io.Source

import org.apache.spark.sql.SparkSession

import com.dorralin.mlops.stats.FeatureType

/**
 * Reports predictions, prediction statistics and actuals of a small DataFrame, then prints the
 * lines that the reporting library wrote. The argument is the channel directory.
 */
object ReportExample {
  def main(args: Array[String]): Unit = {
    val directory = new File(args.headOption.getOrElse("target/example-channel"))
    val channelConfig = Some(s"directory=${directory.getPath}")
    // listFiles gives null for a directory that does not exist yet, hence the Option; the set lets
    // the loop below skip files from earlier runs.
    val before = Option(directory.listFiles()).getOrElse(Array.empty[File]).toSet

    val spark = SparkSession.builder().master("local[2]").appName("ReportExample").getOrCreate()
    import spark.implicits._

    val predictions = Seq(
      (1.5, "red", 101, 0.8, 0.2),
      (2.5, "blue", 102, 0.4, 0.6),
      (7.0, "red", 103, 0.1, 0.9)
    ).toDF("size", "colour", "id", "target_yes_PREDICTION", "target_no_PREDICTION")
    val targets = Array("target_yes_PREDICTION", "target_no_PREDICTION")

    MLOpsSparkUtilsScala.reportPredictionsScala(predictions, Some("deployment-1"), Some("model-1"),
      channelConfig, 0.25, targets, assocIdColName = Some("id"))

    val featureTypes = new java.util.HashMap[String, FeatureType]()
    featureTypes.put("size", FeatureType.NUMERIC)
    featureTypes.put("colour", FeatureType.CATEGORICAL)
    MLOpsSparkUtilsScala.reportPredictionStatisticsScala(predictions, 0.25, targets,
      deploymentID = Some("deployment-1"), modelId = Some("model-1"), channelConfig = channelConfig,
      featureTypes = featureTypes, histogramBinCount = Some(4))

    // Association ids 101 and 102 match the id column above; actualValue is a class name.
    val actuals = Seq(("101", "yes", "2026-01-01T10:00:00Z", true), ("102", "yes",
      "2026-01-01T10:05:00Z", false)).toDF("associationId", "actualValue", "timestamp", "wasActedOn")
    MLOpsSparkUtilsScala.reportActuals(actuals, Some("deployment-1"), Some("model-1"), channelConfig)
    spark.stop()

    for (file <- directory.listFiles().filterNot(before).sortBy(_.lastModified)) {
      val source = Source.fromFile(file, "UTF-8")
      try source.getLines().foreach(println) finally source.close()
    }
  }
}
