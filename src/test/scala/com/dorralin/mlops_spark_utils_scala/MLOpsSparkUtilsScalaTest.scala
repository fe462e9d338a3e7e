/*
 * Runs JUnit tests that send DataFrames through MLOpsSparkUtilsScala to a channel directory and
 * read back the JSON lines written there. The reports helper gathers every line of every file in
 * that directory and keeps one report type, and fields flattens a JSON object into text values, so
 * assertions compare plain strings. Tests cover chunked predictions, class-valued predictions with
 * association ids, per-unit statistics, actuals and the exceptions raised for malformed frames.
 */
package com.dorralin.mlops_spark_utils_scala

import java.nio.file.{Files, Path}

import scala.collection.JavaConverters._

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.junit.Assert._
import org.junit.Test

import com.amazonaws.jmespath.InvalidTypeException
import com.dorralin.mlops.stats.FeatureType

object MLOpsSparkUtilsScalaTest {
  /**
   * Lazy and held by the companion object, so one local session with two threads is built on first
   * use and shared by every test method, though JUnit makes a new instance per method.
   */
  lazy val spark: SparkSession = SparkSession.builder().master("local[2]").getOrCreate()
}

class MLOpsSparkUtilsScalaTest {
  import MLOpsSparkUtilsScalaTest.spark
  import spark.implicits._

  /**
   * Created per test instance, so each test reads only the files its own calls wrote.
   */
  private val directory: Path = Files.createTempDirectory("mlops-channel")
  private val channel = Some(s"directory=${directory}")

  /** The lines of one report type that the reporting library wrote to the channel directory. */
  private def reports(reportType: String): Seq[JsonNode] = {
    val mapper = new ObjectMapper()
    Files.list(directory).iterator().asScala.toList.flatMap(Files.readAllLines(_).asScala)
      .map(mapper.readTree).filter(_.get("type").asText == reportType)
  }

  private def fields(node: JsonNode): Map[String, String] =
    // asText turns numbers into text, so a double 1.0 appears as "1.0".
    node.fields().asScala.map((field) => field.getKey -> field.getValue.asText).toMap

  @Test
  def reportsRegressionPredictionsInChunks(): Unit = {
    // coalesce(1) keeps the five rows in one partition; with groupSize 2 they are expected as
    // chunks of 2, 2 and 1 rows.
    val df = (1 to 5).map((i) => (i.toDouble, s"c${i % 2}", i * 10.0)).toDF("x", "c", "target")
      .coalesce(1)
    MLOpsSparkUtilsScala.reportPredictionsScala(df, Some("d"), Some("m"), channel, 1.5,
      Array("target"), predictionsServiced = Some(42), groupSize = Some(2))

    val Seq(stats) = reports("deployment-stats")
    // predictionsServiced, not the row count of 5, is the reported number.
    assertEquals(42, stats.get("numberOfPredictions").asInt)
    assertEquals(1.5, stats.get("executionTime").asDouble, 0)
    val chunks = reports("prediction-data")
    assertEquals(Seq(1, 2, 2), chunks.map(_.get("features").size).sorted)
    val rows = chunks.flatMap((chunk) => chunk.get("features").asScala.map(fields)
      .zip(chunk.get("predictions").asScala.map(_.asDouble)))
    // The target column is left out of the features, and each row keeps its own prediction, i *
    // 10.0.
    assertEquals((1 to 5).map((i) => (Map("x" -> s"$i.0", "c" -> s"c${i % 2}"), i * 10.0)).toSet,
                 rows.toSet)
  }

  @Test
  def reportsClassValuesUnderTheirClassNamesWithAssociationIds(): Unit = {
    val df = Seq((1, "a", 0.3, 0.7), (2, "b", 0.9, 0.1))
      .toDF("id", "c", "target_no_PREDICTION", "target_yes_PREDICTION")
    MLOpsSparkUtilsScala.reportPredictionsScala(df, None, None, channel, 0.5,
      Array("target_yes_PREDICTION", "target_no_PREDICTION"), assocIdColName = Some("id"))

    val rows = reports("prediction-data").flatMap((report) => {
      // Class names follow the order of the target columns given, without the target_ prefix and
      // _PREDICTION suffix, so id 1 gives [0.7, 0.3].
      assertEquals(Seq("yes", "no"), report.get("classNames").asScala.map(_.asText).toSeq)
      (0 until report.get("features").size).map((i) => (report.get("associationIds").get(i).asText,
        fields(report.get("features").get(i)),
        report.get("predictions").get(i).asScala.map(_.asDouble).toSeq))
    })
    // The id column becomes the association id and, like the targets, is not a feature.
    assertEquals(Set(("1", Map("c" -> "a"), Seq(0.7, 0.3)), ("2", Map("c" -> "b"), Seq(0.1, 0.9))),
                 rows.toSet)
  }

  @Test
  def reportsStatisticsOfTheTypedFeaturesOnly(): Unit = {
    val df = Seq((1.0, "a", 7, 0.1, 0.9), (3.0, "a", 8, 0.2, 0.8), (2.0, "b", 9, 0.3, 0.7),
                 (6.0, "c", 9, 0.4, 0.6))
      .toDF("num", "cat", "other", "target_no_PREDICTION", "target_yes_PREDICTION").coalesce(1)
    val featureTypes = new java.util.HashMap[String, FeatureType]()
    featureTypes.put("num", FeatureType.NUMERIC)
    featureTypes.put("cat", FeatureType.CATEGORICAL)
    // With aggregationMaxRecords 2 the four rows form two units in row order; other is untyped, so
    // it gets no statistics. Unit one's num values 1.0 and 3.0 give width 1.0 over two bins, hence
    // [1,1]; distinctCategoryCount 1 keeps one category, so unit two counts b and c but lists only
    // b.
    MLOpsSparkUtilsScala.reportPredictionStatisticsScala(df, 1.0,
      Array("target_yes_PREDICTION", "target_no_PREDICTION"),
      deploymentID = None, modelId = None, channelConfig = channel, featureTypes = featureTypes,
      distinctCategoryCount = Some(1), histogramBinCount = Some(2), aggregationMaxRecords = Some(2))

    // Without predictionsServiced the row count, 4, is reported.
    assertEquals(4, reports("deployment-stats").head.get("numberOfPredictions").asInt)
    val Seq(stats) = reports("prediction-stats")
    // Compared as one JSON string, so key order matters too.
    assertEquals("[" +
      """{"rows":2,"features":{"cat":{"count":2,"categories":{"a":2}},""" +
      """"num":{"count":2,"min":1.0,"max":3.0,"histogram":[1,1]}},""" +
      """"predictions":{"yes":{"count":2,"min":0.8,"max":0.9,"histogram":[1,1]},""" +
      """"no":{"count":2,"min":0.1,"max":0.2,"histogram":[1,1]}}},""" +
      """{"rows":2,"features":{"cat":{"count":2,"categories":{"b":1}},""" +
      """"num":{"count":2,"min":2.0,"max":6.0,"histogram":[1,1]}},""" +
      """"predictions":{"yes":{"count":2,"min":0.6,"max":0.7,"histogram":[1,1]},""" +
      """"no":{"count":2,"min":0.3,"max":0.4,"histogram":[1,1]}}}]""",
      stats.get("units").toString)
  }

  @Test
  def reportsActualsWithAndWithoutWasActedOn(): Unit = {
    MLOpsSparkUtilsScala.reportActuals(Seq((1, 0.5, "t1", true))
      .toDF("associationId", "actualValue", "timestamp", "wasActedOn"), Some("d"), None, channel)
    // A frame without wasActedOn reports it as false.
    MLOpsSparkUtilsScala.reportActuals(Seq((2, 1.5, "t2"))
      .toDF("associationId", "actualValue", "timestamp"), Some("d"), None, channel)

    assertEquals(Set(
      Map("associationId" -> "1", "actualValue" -> "0.5", "timestamp" -> "t1", "wasActedOn" -> "true"),
      Map("associationId" -> "2", "actualValue" -> "1.5", "timestamp" -> "t2", "wasActedOn" -> "false")),
      reports("actuals").flatMap(_.get("actuals").asScala.map(fields)).toSet)
  }

  @Test
  def rejectsInvalidPredictionDataFrames(): Unit = {
    val df = Seq((1, "a", 0.5, 1)).toDF("id", "c", "target", "intTarget")
    def report(frame: DataFrame, targets: Array[String], assocId: Option[String] = None): Unit =
      MLOpsSparkUtilsScala.reportPredictionsScala(frame, None, None, channel, 1.0, targets, assocId)

    // Expected failures: no targets, a target not in the frame, an integer target, a missing
    // association id column, and two columns named id.
    assertThrows(classOf[NoSuchElementException], () => report(df, Array()))
    assertThrows(classOf[NoSuchFieldException], () => report(df, Array("missing")))
    assertThrows(classOf[IllegalArgumentException], () => report(df, Array("intTarget")))
    assertThrows(classOf[NoSuchFieldException], () => report(df, Array("target"), Some("missing")))
    assertThrows(classOf[IllegalArgumentException],
      () => report(df.select($"id", $"c", $"id", $"target"), Array("target"), Some("id")))
  }

  @Test
  def rejectsInvalidActualsDataFrames(): Unit = {
    def report(frame: DataFrame): Unit = MLOpsSparkUtilsScala.reportActuals(frame, None, None, channel)

    // A missing timestamp column, then wasActedOn holding strings instead of booleans.
    assertThrows(classOf[NoSuchFieldException],
      () => report(Seq((1, 0.5)).toDF("associationId", "actualValue")))
    assertThrows(classOf[InvalidTypeException], () => report(Seq((1, 0.5, "t", "yes"))
      .toDF("associationId", "actualValue", "timestamp", "wasActedOn")))
  }
}
