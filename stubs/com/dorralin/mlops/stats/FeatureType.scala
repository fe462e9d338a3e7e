// Stand-in for the DorraLin MLOps reporting library, which no registry serves: the feature types
// that the statistics aggregation knows.
package com.dorralin.mlops.stats

sealed abstract class FeatureType extends Serializable

object FeatureType {
  case object CATEGORICAL extends FeatureType
  case object NUMERIC extends FeatureType
}
