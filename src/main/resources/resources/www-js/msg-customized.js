window.izRun.M={connecting:'Connecting to the server...'};
