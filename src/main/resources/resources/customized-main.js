/* Opens the server application of the runtime that js/setup.js names, once the device is ready. */
document.addEventListener('deviceready', function () {
	var setup = window.izRun.setup, co = setup.CO, M = window.izRun.M;
	document.getElementById('status').textContent = M.connecting;
	window.location.href = (co.ssl ? 'https://' : 'http://') + co.addr + (co.port ? ':' + co.port : '') + '/app/' + encodeURIComponent(co.id) + '/';
}, false);
