<?xml version="1.0" encoding="UTF-8"?>
<!-- Report of one test: AnalysisXMLReader's XML to XSL-FO. Parameter pages: the names of the
     pages to draw (SUMMARY, QUARTERS, SESSION), each followed by a space. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:param name="pages" select="'SUMMARY QUARTERS SESSION '"/>

	<xsl:template match="/">
		<fo:root font-family="Helvetica" font-size="10pt">
			<fo:layout-master-set>
				<fo:simple-page-master master-name="A4" page-height="29.7cm" page-width="21cm"
					margin="1.5cm">
					<fo:region-body/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="A4">
				<fo:flow flow-name="xsl-region-body">
					<fo:block font-size="16pt" font-weight="bold">Test report</fo:block>
					<xsl:apply-templates select="cpt/test"/>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>

	<xsl:template match="test">
		<xsl:variable name="total" select="analysis/part[@name='Total']"/>
		<xsl:if test="contains($pages, 'SUMMARY ')">
			<xsl:call-template name="heading"><xsl:with-param name="text" select="'Summary'"/></xsl:call-template>
			<fo:table table-layout="fixed" width="100%">
				<fo:table-column column-width="6cm"/>
				<fo:table-column column-width="12cm"/>
				<fo:table-body>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'Subject'"/><xsl:with-param name="v" select="subject/@number"/></xsl:call-template>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'Name'"/><xsl:with-param name="v" select="concat(subject/@first, ' ', subject/@last)"/></xsl:call-template>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'Birth date'"/><xsl:with-param name="v" select="subject/@birth"/></xsl:call-template>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'Age at test (years)'"/><xsl:with-param name="v" select="subject/@age"/></xsl:call-template>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'Gender'"/><xsl:with-param name="v" select="subject/@gender"/></xsl:call-template>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'Session'"/><xsl:with-param name="v" select="session/@number"/></xsl:call-template>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'Date'"/><xsl:with-param name="v" select="translate(session/@date, 'T', ' ')"/></xsl:call-template>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'Type'"/><xsl:with-param name="v" select="session/@type"/></xsl:call-template>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'Format'"/><xsl:with-param name="v" select="session/@format"/></xsl:call-template>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'Tester'"/><xsl:with-param name="v" select="session/@tester"/></xsl:call-template>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'Targets / non-targets'"/><xsl:with-param name="v" select="concat($total/@targets, ' / ', $total/@nontargets)"/></xsl:call-template>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'Correct'"/><xsl:with-param name="v" select="$total/@correct"/></xsl:call-template>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'Omissions'"/><xsl:with-param name="v" select="$total/@omission"/></xsl:call-template>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'Commissions'"/><xsl:with-param name="v" select="$total/@commission"/></xsl:call-template>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'Anticipatory'"/><xsl:with-param name="v" select="$total/@anticipatory"/></xsl:call-template>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'Multiple'"/><xsl:with-param name="v" select="$total/@multiple"/></xsl:call-template>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'Post-commission'"/><xsl:with-param name="v" select="$total/@postcommission"/></xsl:call-template>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'Mean correct RT (ms)'"/><xsl:with-param name="v" select="$total/@mean"/></xsl:call-template>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'SD of correct RT (ms)'"/><xsl:with-param name="v" select="$total/@sd"/></xsl:call-template>
				</fo:table-body>
			</fo:table>
		</xsl:if>
		<xsl:if test="contains($pages, 'QUARTERS ') and analysis/part">
			<xsl:call-template name="heading"><xsl:with-param name="text" select="'Quarters and halves'"/></xsl:call-template>
			<fo:table table-layout="fixed" width="100%" font-size="8pt">
				<fo:table-column column-width="proportional-column-width(1)" number-columns-repeated="8"/>
				<fo:table-column column-width="proportional-column-width(1.5)"/>
				<fo:table-column column-width="proportional-column-width(1)" number-columns-repeated="2"/>
				<fo:table-header font-weight="bold">
					<fo:table-row>
						<fo:table-cell><fo:block>Part</fo:block></fo:table-cell>
						<fo:table-cell><fo:block>Targets</fo:block></fo:table-cell>
						<fo:table-cell><fo:block>Non-targ.</fo:block></fo:table-cell>
						<fo:table-cell><fo:block>Correct</fo:block></fo:table-cell>
						<fo:table-cell><fo:block>Omiss.</fo:block></fo:table-cell>
						<fo:table-cell><fo:block>Comm.</fo:block></fo:table-cell>
						<fo:table-cell><fo:block>Anticip.</fo:block></fo:table-cell>
						<fo:table-cell><fo:block>Mult.</fo:block></fo:table-cell>
						<fo:table-cell><fo:block>Post-comm.</fo:block></fo:table-cell>
						<fo:table-cell><fo:block>Mean RT</fo:block></fo:table-cell>
						<fo:table-cell><fo:block>SD</fo:block></fo:table-cell>
					</fo:table-row>
				</fo:table-header>
				<fo:table-body>
					<xsl:for-each select="analysis/part">
						<fo:table-row>
							<fo:table-cell><fo:block><xsl:value-of select="@name"/></fo:block></fo:table-cell>
							<fo:table-cell><fo:block><xsl:value-of select="@targets"/></fo:block></fo:table-cell>
							<fo:table-cell><fo:block><xsl:value-of select="@nontargets"/></fo:block></fo:table-cell>
							<fo:table-cell><fo:block><xsl:value-of select="@correct"/></fo:block></fo:table-cell>
							<fo:table-cell><fo:block><xsl:value-of select="@omission"/></fo:block></fo:table-cell>
							<fo:table-cell><fo:block><xsl:value-of select="@commission"/></fo:block></fo:table-cell>
							<fo:table-cell><fo:block><xsl:value-of select="@anticipatory"/></fo:block></fo:table-cell>
							<fo:table-cell><fo:block><xsl:value-of select="@multiple"/></fo:block></fo:table-cell>
							<fo:table-cell><fo:block><xsl:value-of select="@postcommission"/></fo:block></fo:table-cell>
							<fo:table-cell><fo:block><xsl:value-of select="@mean"/></fo:block></fo:table-cell>
							<fo:table-cell><fo:block><xsl:value-of select="@sd"/></fo:block></fo:table-cell>
						</fo:table-row>
					</xsl:for-each>
				</fo:table-body>
			</fo:table>
		</xsl:if>
		<xsl:if test="contains($pages, 'SESSION ')">
			<xsl:call-template name="heading"><xsl:with-param name="text" select="'Session details'"/></xsl:call-template>
			<fo:table table-layout="fixed" width="100%">
				<fo:table-column column-width="6cm"/>
				<fo:table-column column-width="12cm"/>
				<fo:table-body>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'ISI / on / off (ms)'"/><xsl:with-param name="v" select="concat(session/@isi, ' / ', session/@on, ' / ', session/@off)"/></xsl:call-template>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'Device serial'"/><xsl:with-param name="v" select="session/@serial"/></xsl:call-template>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'Versions'"/><xsl:with-param name="v" select="concat(session/@version, ' ', session/@deviceVersions)"/></xsl:call-template>
					<xsl:for-each select="session/calibration">
						<xsl:call-template name="row"><xsl:with-param name="l" select="'Calibration (µs)'"/><xsl:with-param name="v" select="."/></xsl:call-template>
					</xsl:for-each>
					<xsl:for-each select="subject/field | session/field">
						<xsl:call-template name="row"><xsl:with-param name="l" select="@name"/><xsl:with-param name="v" select="."/></xsl:call-template>
					</xsl:for-each>
					<xsl:for-each select="session/medication">
						<xsl:call-template name="row"><xsl:with-param name="l" select="'Medication'"/><xsl:with-param name="v" select="concat(@name, ' ', @dose)"/></xsl:call-template>
					</xsl:for-each>
					<xsl:call-template name="row"><xsl:with-param name="l" select="'Comments'"/><xsl:with-param name="v" select="session/comments"/></xsl:call-template>
					<xsl:for-each select="session/error">
						<xsl:call-template name="row"><xsl:with-param name="l" select="'Error'"/><xsl:with-param name="v" select="."/></xsl:call-template>
					</xsl:for-each>
				</fo:table-body>
			</fo:table>
		</xsl:if>
	</xsl:template>

	<xsl:template name="heading">
		<xsl:param name="text"/>
		<fo:block font-size="13pt" font-weight="bold" space-before="12pt" space-after="4pt">
			<xsl:value-of select="$text"/>
		</fo:block>
	</xsl:template>

	<!-- A row of the label l and the value v. -->
	<xsl:template name="row">
		<xsl:param name="l"/>
		<xsl:param name="v"/>
		<fo:table-row>
			<fo:table-cell><fo:block font-weight="bold"><xsl:value-of select="$l"/></fo:block></fo:table-cell>
			<fo:table-cell><fo:block><xsl:value-of select="$v"/></fo:block></fo:table-cell>
		</fo:table-row>
	</xsl:template>
</xsl:stylesheet>
