/*
 * The setup of the runtime. The builder writes it on one line, with the values of the build
 * settings in the lines marked "// $$$%name%".
 */
window.izRun = window.izRun || {};
window.izRun.setup = {
	version: "0.0.0", // $$$%version%
	timestamp: 0, // $$$%timestamp%
	PG: "", // $$$%PG%
	AI: '', // $$$%AI%
	GL: false, // $$$%GL%
	US: "", // $$$%US%
	UO: 0, // $$$%UO%
	FB_ANALYTICS: false, // $$$%FB_ANALYTICS%
	FCM_PROJECT: {}, // $$$%FCM_PROJECT%
	CO: {}, // $$$%CO%
	DL: 'en-us', // $$$%DL%
	EL: [], // $$$%EL%
	DEBUG: true // $$$%DEBUG%
};
