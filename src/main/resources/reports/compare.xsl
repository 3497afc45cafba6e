<?xml version="1.0" encoding="UTF-8"?>
<!-- Comparison of several tests: AnalysisXMLReader's XML to XSL-FO, one column per test with
     its session and total figures. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:fo="http://www.w3.org/1999/XSL/Format">

	<xsl:template match="/">
		<fo:root font-family="Helvetica" font-size="9pt">
			<fo:layout-master-set>
				<fo:simple-page-master master-name="A4" page-height="21cm" page-width="29.7cm"
					margin="1.5cm">
					<fo:region-body/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="A4">
				<fo:flow flow-name="xsl-region-body">
					<fo:block font-size="16pt" font-weight="bold" space-after="8pt">Comparison of tests</fo:block>
					<xsl:if test="cpt/test">
						<fo:table table-layout="fixed" width="100%">
							<fo:table-column column-width="4.5cm"/>
							<fo:table-column column-width="proportional-column-width(1)"
								number-columns-repeated="{count(cpt/test)}"/>
							<fo:table-body>
								<xsl:call-template name="row"><xsl:with-param name="l" select="'Subject'"/><xsl:with-param name="e" select="'subject'"/><xsl:with-param name="a" select="'number'"/></xsl:call-template>
								<xsl:call-template name="row"><xsl:with-param name="l" select="'First name'"/><xsl:with-param name="e" select="'subject'"/><xsl:with-param name="a" select="'first'"/></xsl:call-template>
								<xsl:call-template name="row"><xsl:with-param name="l" select="'Last name'"/><xsl:with-param name="e" select="'subject'"/><xsl:with-param name="a" select="'last'"/></xsl:call-template>
								<xsl:call-template name="row"><xsl:with-param name="l" select="'Session'"/><xsl:with-param name="e" select="'session'"/><xsl:with-param name="a" select="'number'"/></xsl:call-template>
								<xsl:call-template name="row"><xsl:with-param name="l" select="'Date'"/><xsl:with-param name="e" select="'session'"/><xsl:with-param name="a" select="'date'"/></xsl:call-template>
								<xsl:call-template name="row"><xsl:with-param name="l" select="'Type'"/><xsl:with-param name="e" select="'session'"/><xsl:with-param name="a" select="'type'"/></xsl:call-template>
								<xsl:call-template name="row"><xsl:with-param name="l" select="'Format'"/><xsl:with-param name="e" select="'session'"/><xsl:with-param name="a" select="'format'"/></xsl:call-template>
								<xsl:call-template name="row"><xsl:with-param name="l" select="'Correct'"/><xsl:with-param name="e" select="'Total'"/><xsl:with-param name="a" select="'correct'"/></xsl:call-template>
								<xsl:call-template name="row"><xsl:with-param name="l" select="'Omissions'"/><xsl:with-param name="e" select="'Total'"/><xsl:with-param name="a" select="'omission'"/></xsl:call-template>
								<xsl:call-template name="row"><xsl:with-param name="l" select="'Commissions'"/><xsl:with-param name="e" select="'Total'"/><xsl:with-param name="a" select="'commission'"/></xsl:call-template>
								<xsl:call-template name="row"><xsl:with-param name="l" select="'Anticipatory'"/><xsl:with-param name="e" select="'Total'"/><xsl:with-param name="a" select="'anticipatory'"/></xsl:call-template>
								<xsl:call-template name="row"><xsl:with-param name="l" select="'Multiple'"/><xsl:with-param name="e" select="'Total'"/><xsl:with-param name="a" select="'multiple'"/></xsl:call-template>
								<xsl:call-template name="row"><xsl:with-param name="l" select="'Post-commission'"/><xsl:with-param name="e" select="'Total'"/><xsl:with-param name="a" select="'postcommission'"/></xsl:call-template>
								<xsl:call-template name="row"><xsl:with-param name="l" select="'Mean correct RT (ms)'"/><xsl:with-param name="e" select="'Total'"/><xsl:with-param name="a" select="'mean'"/></xsl:call-template>
								<xsl:call-template name="row"><xsl:with-param name="l" select="'SD of correct RT (ms)'"/><xsl:with-param name="e" select="'Total'"/><xsl:with-param name="a" select="'sd'"/></xsl:call-template>
							</fo:table-body>
						</fo:table>
					</xsl:if>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>

	<!-- A row of one attribute of each test's subject, session or Total part of the analysis. -->
	<xsl:template name="row">
		<xsl:param name="l"/>
		<xsl:param name="e"/>
		<xsl:param name="a"/>
		<fo:table-row>
			<fo:table-cell><fo:block font-weight="bold"><xsl:value-of select="$l"/></fo:block></fo:table-cell>
			<xsl:for-each select="/cpt/test">
				<xsl:variable name="v" select="string((*[name() = $e] | analysis/part[@name = $e])/@*[name() = $a])"/>
				<fo:table-cell><fo:block>
					<xsl:choose>
						<xsl:when test="$a = 'date'"><xsl:value-of select="translate($v, 'T', ' ')"/></xsl:when>
						<xsl:otherwise><xsl:value-of select="$v"/></xsl:otherwise>
					</xsl:choose>
				</fo:block></fo:table-cell>
			</xsl:for-each>
		</fo:table-row>
	</xsl:template>
</xsl:stylesheet>
